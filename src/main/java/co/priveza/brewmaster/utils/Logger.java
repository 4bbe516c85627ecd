package co.priveza.brewmaster.utils;

import android.util.Log;

/**
 * Log calls that take the tag from the class of the calling object.
 */
public class Logger {

    public static void v(Object tag, String msg) {
        Log.v(tagOf(tag), msg);
    }

    public static void d(Object tag, String msg) {
        Log.d(tagOf(tag), msg);
    }

    public static void i(Object tag, String msg) {
        Log.i(tagOf(tag), msg);
    }

    public static void w(Object tag, String msg) {
        Log.w(tagOf(tag), msg);
    }

    public static void e(Object tag, String msg) {
        Log.e(tagOf(tag), msg);
    }

    /** Anonymous classes have no simple name, so they log under their full name. */
    private static String tagOf(Object tag) {
        String name = tag.getClass().getSimpleName();
        return name.isEmpty() ? tag.getClass().getName() : name;
    }
}

package co.priveza.communications;

import android.util.Log;

/**
 * Verbose logging for the scale communications.
 */
public class CommLogger {
    public static void logv(String tag, String msg) {
        Log.v(tag, msg);
    }
}

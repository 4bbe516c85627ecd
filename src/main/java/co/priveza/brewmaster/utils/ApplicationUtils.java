/*
 * Stateless static helpers about the app and device. They cover checks on Google Play services,
 * the network, file paths and the app's own package, plus thin wrappers for toasts, debug logs and
 * resource strings. The two version helpers share getPackageInfo, which turns a failed lookup into
 * null so that each caller can fall back to an empty name or a zero code.
 */
package co.priveza.brewmaster.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

/**
 * Small helpers about the app and the device.
 */
public class ApplicationUtils {

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // True only for SUCCESS; any other result, such as services missing or out of date, gives
        // false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    public static String getResStr(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static void toaster(Context context, String msg) {
        // Toast needs a thread with a Looper, so call this from the main thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void logcat(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static boolean isFileExsist(String path) {
        // exists() is also true for a directory, so this does not tell a file from a folder.
        return new File(path).exists();
    }

    /** The version name, e.g. "2.1.0"; "" when it can't be read. */
    public static String getVersionNumber(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionName can be null when the manifest sets none, so a null name and a failed lookup
        // both give "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The version code; 0 when it can't be read. */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** True when the active network is connected. */
    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as no active network, so the method
        // returns false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks only for the basic package info. A NameNotFoundException for the app's
            // own package still ends as null here.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

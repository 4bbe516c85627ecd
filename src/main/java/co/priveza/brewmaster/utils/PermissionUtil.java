/*
 * Reports whether a runtime permission is refused and Android would show no rationale for asking
 * again.
 */
package co.priveza.brewmaster.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtil {


    /**
     * Checks if a particular permission has been forever denied.
     */
    public static boolean isPermissionForeverDenied(Activity activity, String permission) {
        // True only when the permission is not granted and no rationale would be shown, as after
        // the user chose not to be asked again.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) &&
                ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

}

package co.priveza.brewmaster.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import co.priveza.brewmaster.R;

/**
 * Dialogs shown after a permission was denied for good: they say why the app needs it and open
 * the app's settings page, where the user can still grant it.
 */
public class DialogHelper {

    public static void showRequestCameraPermissionDialog(Activity activity) {
        showOpenSettingsDialog(activity, R.string.dialog_msg_camera_permission_denied);
    }

    public static void showRequestStoragePermissionDialog(Activity activity) {
        showOpenSettingsDialog(activity, R.string.dialog_msg_storage_permission_denied);
    }

    private static void showOpenSettingsDialog(final Activity activity, int msgResId) {
        new AlertDialog.Builder(activity)
                .setMessage(msgResId)
                .setPositiveButton(R.string.dialog_btn_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

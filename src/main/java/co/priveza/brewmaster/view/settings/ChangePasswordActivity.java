/*
 * Lets an email account change its password. onClick checks the three fields and only then calls
 * AUser, showing a progress dialog while the server answers. Both answers, success and failure,
 * close the progress dialog and show one result dialog. Only the success dialog finishes the
 * screen, when its OK is tapped.
 */
package co.priveza.brewmaster.view.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.controller.AUser;
import co.priveza.brewmaster.utils.Utils;
import co.priveza.brewmaster.view.BaseActivity;

/**
 * Changes the password of an email account: the old password and the new one twice. Empty fields
 * and a repeat that differs are refused here; the rest is the account server's answer, which is
 * shown. After a change, OK closes the screen.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    public static final void goChangePassword(Activity act) {
        Intent intent = new Intent(act, ChangePasswordActivity.class);
        act.startActivity(intent);
    }

    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mRepeatPassword;
    /**
     * Non-null only while a request is running; hideProgress clears it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpToolbar();

        mOldPassword = (EditText) findViewById(R.id.change_password_old);
        mNewPassword = (EditText) findViewById(R.id.change_password_new);
        mRepeatPassword = (EditText) findViewById(R.id.change_password_repeat);
        findViewById(R.id.change_password_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Passwords are taken exactly as typed, with no trimming, so leading or trailing spaces
        // count.
        String oldPassword = mOldPassword.getText().toString();
        String newPassword = mNewPassword.getText().toString();
        // The checks run in order and only the first failure is shown. A repeat that matches a
        // non-empty new password cannot itself be empty, so it needs no empty check of its own.
        if (TextUtils.isEmpty(oldPassword)) {
            showDialog(getString(R.string.change_password_empty_old), false);
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            showDialog(getString(R.string.change_password_empty_new), false);
            return;
        }
        if (!newPassword.equals(mRepeatPassword.getText().toString())) {
            showDialog(getString(R.string.change_password_mismatch), false);
            return;
        }
        // The progress dialog is shown only after every local check has passed.
        mProgressDialog = Utils.showProgressDialog(this);
        AUser.currentUser(this).changePassword(oldPassword, newPassword, new AUser.ApiListener() {
            @Override
            public void onSuccess() {
                hideProgress();
                // The success dialog uses the normal title and finishes the screen on OK.
                showDialog(getString(R.string.change_password_done), true);
            }

            @Override
            public void onFailed(String code, String message) {
                hideProgress();
                // The server's message is shown as it was returned, with the failed title.
                showDialog(message, false);
            }
        });
    }

    private void hideProgress() {
        // The answer can arrive after the screen is gone, so the dialog is only dismissed while
        // the activity still exists.
        if (mProgressDialog != null && !isDestroyed()) {
            mProgressDialog.dismiss();
        }
        // Cleared in every case, so a later call does nothing.
        mProgressDialog = null;
    }

    /** With close, OK also closes the screen. Nothing is shown once the screen is finishing. */
    private void showDialog(String message, final boolean close) {
        if (isFinishing())
            return;
        // A failure dialog gets the failed title and a success dialog the normal title. Because
        // the dialog is not cancelable, only OK dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(close ? R.string.change_password_title : R.string.change_password_failed_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (close)
                        finish();
                })
                .show();
    }
}

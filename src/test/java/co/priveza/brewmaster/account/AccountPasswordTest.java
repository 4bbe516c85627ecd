/*
 * Checks the change-password screen reached from Settings, after signing up through the login
 * test's helpers, against the account server this class starts and stops. The local type helper
 * fills the old, new and repeat fields, submits and idles, so each call is one complete attempt.
 * The screen's input checks are tried first, and a direct login with the first password proves
 * they sent nothing. Then the test checks the server's refusal of a wrong current password, the
 * success dialog, and a fresh login where only the new password works.
 */
package co.priveza.brewmaster.account;

import static co.priveza.brewmaster.account.AccountServerProcess.latestDialogMessage;
import static co.priveza.brewmaster.account.AccountServerProcess.openSettings;
import static co.priveza.brewmaster.account.AccountServerProcess.waitForDialog;
import static co.priveza.brewmaster.account.AccountServerProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.view.MainActivity;
import co.priveza.brewmaster.view.account.LoginActivity;
import co.priveza.brewmaster.view.settings.ChangePasswordActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings > change password for an email account; bad input is refused before sending, the
 * server's answer is shown, and the new password is the one that logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountPasswordTest {

    @BeforeClass
    public static void server() throws Exception {
        AccountServerProcess.startIfNeeded();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        AccountServerProcess.stop();
    }

    private static void type(ChangePasswordActivity screen, String old, String change, String repeat) {
        ((EditText) screen.findViewById(R.id.change_password_old)).setText(old);
        ((EditText) screen.findViewById(R.id.change_password_new)).setText(change);
        ((EditText) screen.findViewById(R.id.change_password_repeat)).setText(repeat);
        // Submitting inside the helper makes each call one attempt, whose dialog is then the
        // latest one.
        screen.findViewById(R.id.change_password_submit).performClick();
        Host.idle();
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        MainActivity main = Host.start();
        String email = AccountLoginTest.signUp(main, "Cy", "first-pw");

        View page = openSettings(main);
        // After an email sign-up the change-password row must be visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.setting_item_change_password).getVisibility());
        page.findViewById(R.id.setting_item_change_password).performClick();
        ChangePasswordActivity screen = Host.follow(main, ChangePasswordActivity.class);

        type(screen, "", "second-pw", "second-pw");
        assertEquals(screen.getString(R.string.change_password_empty_old), latestDialogMessage());
        type(screen, "first-pw", "", "");
        assertEquals(screen.getString(R.string.change_password_empty_new), latestDialogMessage());
        // The new and repeat values differ only in their last character, which still counts as a
        // mismatch.
        type(screen, "first-pw", "second-pw", "second-px");
        assertEquals(screen.getString(R.string.change_password_mismatch), latestDialogMessage());
        // None of those reached the server: the first password still logs in.
        assertEquals(200, AccountServerProcess.login(email, "first-pw").getInt("_status"));

        type(screen, "not-it", "second-pw", "second-pw");
        waitForDialog("The current password is not correct.");
        // A refused change keeps the screen open for another try.
        assertFalse(screen.isFinishing());

        type(screen, "first-pw", "second-pw", "second-pw");
        waitForDialog(screen.getString(R.string.change_password_done));
        Host.screenshot(screen, "change_password_done");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());

        // Log out, and in with the old (refused) then the new password.
        main.findViewById(R.id.drawer_logout).performClick();
        Host.idle();
        LoginActivity login = AccountLoginTest.openLogin(main);
        // The old password is now refused by the server with its usual wrong-password message.
        AccountLoginTest.type(login, "", email, "first-pw");
        login.findViewById(R.id.login_footer).performClick();
        waitForDialog("The email or password is not correct.");
        AccountLoginTest.type(login, "", email, "second-pw");
        login.findViewById(R.id.login_footer).performClick();
        waitUntil("login", login::isFinishing);
        assertTrue(new AccountPreference(main).isLoggedIn());
    }
}

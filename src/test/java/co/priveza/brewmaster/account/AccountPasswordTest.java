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
 * J12: Settings > change password for an email account; bad input is refused before sending, the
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
        screen.findViewById(R.id.change_password_submit).performClick();
        Host.idle();
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        MainActivity main = Host.start();
        System.out.println("TIME 59 " + System.currentTimeMillis());
        String email = AccountLoginTest.signUp(main, "Cy", "first-pw");
        System.out.println("TIME 60 " + System.currentTimeMillis());

        View page = openSettings(main);
        System.out.println("TIME 62 " + System.currentTimeMillis());
        assertEquals(View.VISIBLE, page.findViewById(R.id.setting_item_change_password).getVisibility());
        System.out.println("TIME 63 " + System.currentTimeMillis());
        page.findViewById(R.id.setting_item_change_password).performClick();
        System.out.println("TIME 64 " + System.currentTimeMillis());
        ChangePasswordActivity screen = Host.follow(main, ChangePasswordActivity.class);
        System.out.println("TIME 65 " + System.currentTimeMillis());

        type(screen, "", "second-pw", "second-pw");
        System.out.println("TIME 67 " + System.currentTimeMillis());
        assertEquals(screen.getString(R.string.change_password_empty_old), latestDialogMessage());
        System.out.println("TIME 68 " + System.currentTimeMillis());
        type(screen, "first-pw", "", "");
        System.out.println("TIME 69 " + System.currentTimeMillis());
        assertEquals(screen.getString(R.string.change_password_empty_new), latestDialogMessage());
        System.out.println("TIME 70 " + System.currentTimeMillis());
        type(screen, "first-pw", "second-pw", "second-px");
        System.out.println("TIME 71 " + System.currentTimeMillis());
        assertEquals(screen.getString(R.string.change_password_mismatch), latestDialogMessage());
        System.out.println("TIME 72 " + System.currentTimeMillis());
        // None of those reached the server: the first password still logs in.
        assertEquals(200, AccountServerProcess.login(email, "first-pw").getInt("_status"));
        System.out.println("TIME 74 " + System.currentTimeMillis());

        type(screen, "not-it", "second-pw", "second-pw");
        System.out.println("TIME 76 " + System.currentTimeMillis());
        waitForDialog("The current password is not correct.");
        System.out.println("TIME 77 " + System.currentTimeMillis());
        assertFalse(screen.isFinishing());
        System.out.println("TIME 78 " + System.currentTimeMillis());

        type(screen, "first-pw", "second-pw", "second-pw");
        System.out.println("TIME 80 " + System.currentTimeMillis());
        waitForDialog(screen.getString(R.string.change_password_done));
        System.out.println("TIME 81 " + System.currentTimeMillis());
        Host.screenshot(screen, "change_password_done");
        System.out.println("TIME 82 " + System.currentTimeMillis());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        System.out.println("TIME 83 " + System.currentTimeMillis());
        Host.idle();
        System.out.println("TIME 84 " + System.currentTimeMillis());
        assertTrue(screen.isFinishing());
        System.out.println("TIME 85 " + System.currentTimeMillis());

        // Log out, and in with the old (refused) then the new password.
        main.findViewById(R.id.drawer_logout).performClick();
        System.out.println("TIME 88 " + System.currentTimeMillis());
        Host.idle();
        System.out.println("TIME 89 " + System.currentTimeMillis());
        LoginActivity login = AccountLoginTest.openLogin(main);
        System.out.println("TIME 90 " + System.currentTimeMillis());
        AccountLoginTest.type(login, "", email, "first-pw");
        System.out.println("TIME 91 " + System.currentTimeMillis());
        login.findViewById(R.id.login_footer).performClick();
        System.out.println("TIME 92 " + System.currentTimeMillis());
        waitForDialog("The email or password is not correct.");
        System.out.println("TIME 93 " + System.currentTimeMillis());
        AccountLoginTest.type(login, "", email, "second-pw");
        System.out.println("TIME 94 " + System.currentTimeMillis());
        login.findViewById(R.id.login_footer).performClick();
        System.out.println("TIME 95 " + System.currentTimeMillis());
        waitUntil("login", login::isFinishing);
        System.out.println("TIME 96 " + System.currentTimeMillis());
        assertTrue(new AccountPreference(main).isLoggedIn());
        System.out.println("TIME 97 " + System.currentTimeMillis());
    }
}

/*
 * Drives the login screen from Settings against the account server that AccountServerProcess
 * starts before the class and stops after it. openLogin, type and signUp are shared with the
 * password and profile tests: openLogin clicks the Settings account row and follows to
 * LoginActivity, type fills the three fields, and signUp switches to sign-up mode, submits a fresh
 * email and waits for the screen to finish. The tests check three things. The screen's own input
 * checks show their dialogs without sending anything. Server refusals show the server's message. A
 * success stores the account and updates Settings and the drawer.
 */
package co.priveza.brewmaster.account;

import static co.priveza.brewmaster.account.AccountServerProcess.latestDialogMessage;
import static co.priveza.brewmaster.account.AccountServerProcess.newEmail;
import static co.priveza.brewmaster.account.AccountServerProcess.openSettings;
import static co.priveza.brewmaster.account.AccountServerProcess.waitForDialog;
import static co.priveza.brewmaster.account.AccountServerProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.view.MainActivity;
import co.priveza.brewmaster.view.WebActivity;
import co.priveza.brewmaster.view.account.LoginActivity;

import com.facebook.FacebookActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sign up, log out, log in (wrong and right password), reset request, and the login screen's
 * other buttons, from the app's start against the account-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountLoginTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test in the class; every test here talks to this server.
        AccountServerProcess.startIfNeeded();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        AccountServerProcess.stop();
    }

    /** Settings > account row, while logged out. */
    static LoginActivity openLogin(MainActivity main) {
        // Valid only while logged out: when logged in, the same row opens ProfileActivity, and
        // follow would not find a LoginActivity.
        openSettings(main).findViewById(R.id.setting_item_account).performClick();
        return Host.follow(main, LoginActivity.class);
    }

    /**
     * All three fields are set on every call, so nothing from an earlier attempt carries over; the
     * name is set even while its field is hidden in login mode.
     */
    static void type(LoginActivity login, String name, String email, String password) {
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
    }

    /** Signs up a new user through the app's login screen; returns the email. */
    static String signUp(MainActivity main, String name, String password) throws Exception {
        // The email's local part comes from the name, lower-cased with spaces turned into dots; a
        // name of "Cup Tester", for example, passes "cup.tester" to newEmail.
        String email = newEmail(name.toLowerCase().replace(' ', '.'));
        LoginActivity login = openLogin(main);
        // login_mode toggles between login and sign-up; the screen opens in login mode, so one
        // click switches to sign-up.
        login.findViewById(R.id.login_mode).performClick();
        type(login, name, email, password);
        login.findViewById(R.id.login_footer).performClick();
        // Sign-up finishes only after the server answers, so the test polls until the activity is
        // finishing instead of asserting at once.
        waitUntil("sign-up to finish", login::isFinishing);
        return email;
    }

    /**
     * Goes through openSettings on each call, so the row is read after any login or logout change.
     */
    private static String accountRowText(MainActivity main) {
        return ((TextView) openSettings(main).findViewById(R.id.setting_item_account_text)).getText().toString();
    }

    /** The export row's visibility; the extra section it sits in shows with it. */
    private static int exportRow(MainActivity main) {
        // The assert fails if the export row and its section ever differ in visibility.
        View page = openSettings(main);
        int shown = page.findViewById(R.id.setting_item_export_brew_data).getVisibility();
        assertEquals(shown, page.findViewById(R.id.setting_section_extra).getVisibility());
        return shown;
    }

    @Test
    public void signUpLogOutAndLogInAgain() throws Exception {
        MainActivity main = Host.start();
        LoginActivity login = openLogin(main);
        Host.screenshot(login, "login");

        // Sign-up mode shows the name field; each check refuses its bad input with its dialog.
        login.findViewById(R.id.login_mode).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_name).getVisibility());
        String email = newEmail("ann");
        // Each of the three submits breaks one rule while the others are valid (empty name,
        // malformed email, empty password), so each dialog is tied to its own check.
        type(login, "", email, "secret1");
        login.findViewById(R.id.login_footer).performClick();
        assertEquals(login.getString(R.string.login_failed_dialog_message_name), latestDialogMessage());
        type(login, "Ann", "not-an-email", "secret1");
        login.findViewById(R.id.login_footer).performClick();
        assertEquals(login.getString(R.string.login_failed_dialog_message_email), latestDialogMessage());
        type(login, "Ann", email, "");
        login.findViewById(R.id.login_footer).performClick();
        assertEquals(login.getString(R.string.login_failed_dialog_message_password), latestDialogMessage());
        assertFalse(login.isFinishing());
        // Nothing was sent: the email is still free.
        assertEquals(401, AccountServerProcess.login(email, "secret1").getInt("_status"));

        type(login, "Ann", email, "secret1");
        login.findViewById(R.id.login_footer).performClick();
        waitUntil("sign-up to finish", login::isFinishing);
        AccountPreference account = new AccountPreference(login);
        assertTrue(account.isLoggedIn());
        assertEquals("Ann", account.getName());
        assertEquals(email, account.getEmail());
        assertEquals(AccountPreference.TYPE_EMAIL, account.getLoginType());
        assertEquals("Ann", accountRowText(main));
        // The export row and its section show only while logged in; after the logout below they
        // are GONE.
        assertEquals(View.VISIBLE, exportRow(main));

        // Log out from the drawer; Settings offers the login again.
        main.findViewById(R.id.drawer_logout).performClick();
        // The idle lets the logout complete before the account and Settings are checked.
        Host.idle();
        assertFalse(account.isLoggedIn());
        assertEquals(main.getString(R.string.setting_item_login), accountRowText(main));
        assertEquals(View.GONE, exportRow(main));

        // A second sign-up with the same email is refused with the server's message.
        login = openLogin(main);
        login.findViewById(R.id.login_mode).performClick();
        type(login, "Ann again", email, "other");
        login.findViewById(R.id.login_footer).performClick();
        // The refusal comes back from the server later, so the test waits for this exact message
        // instead of reading the latest dialog at once.
        waitForDialog("An account with this email already exists.");
        assertFalse(account.isLoggedIn());

        // Log in: invalid email and empty password are refused here, a wrong password by the
        // server (its message shown), the right one logs in.
        login.findViewById(R.id.login_mode).performClick();
        // The second click on login_mode returns to login mode, where the name field is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.login_name).getVisibility());
        // An address with nothing after the @ fails the screen's email check before anything is
        // sent.
        type(login, "", "ann@", "secret1");
        login.findViewById(R.id.login_footer).performClick();
        assertEquals(login.getString(R.string.login_failed_dialog_message_email), latestDialogMessage());
        type(login, "", email, "");
        login.findViewById(R.id.login_footer).performClick();
        assertEquals(login.getString(R.string.login_failed_dialog_message_password), latestDialogMessage());
        type(login, "", email, "wrong");
        login.findViewById(R.id.login_footer).performClick();
        waitForDialog("The email or password is not correct.");
        assertFalse(account.isLoggedIn());
        assertFalse(login.isFinishing());

        type(login, "", email, "secret1");
        login.findViewById(R.id.login_footer).performClick();
        waitUntil("login to finish", login::isFinishing);
        assertTrue(account.isLoggedIn());
        assertEquals("Ann", account.getName());
        // After login, the Crashlytics user id and its Email key match the stored account.
        assertEquals(account.getUserId(), FirebaseCrashlytics.getInstance().getUserId());
        assertEquals(email, FirebaseCrashlytics.getInstance().getCustomKey("Email"));
        assertEquals("Ann", accountRowText(main));
    }

    @Test
    public void forgotPasswordSendsTheRequestForAValidEmail() throws Exception {
        String email = newEmail("reset");
        // Registers the account directly on the server, not through the app, so the test starts
        // logged out with a known email.
        AccountServerProcess.call("POST", "register",
                new JSONObject().put("email", email).put("password", "pw").put("name", "Reset"));

        MainActivity main = Host.start();
        LoginActivity login = openLogin(main);

        // An invalid email sends nothing.
        login.findViewById(R.id.login_forget_password).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("reset@");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The malformed address must not appear in the server's outbox.
        assertFalse(AccountServerProcess.outbox().contains("reset@\n"));

        login.findViewById(R.id.login_forget_password).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // outbox throws a checked exception, which the condition rethrows as AssertionError so a
        // failed read fails the test.
        waitUntil("the reset mail", () -> {
            try {
                // Matches "To: ", the address and a trailing space, so an address that is a prefix
                // of another does not match.
                return AccountServerProcess.outbox().contains("To: " + email + " ");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void skipTermsFacebookAndTwitter() throws Exception {
        MainActivity main = Host.start();
        LoginActivity login = openLogin(main);

        // Twitter: the stand-in reports the service unavailable, and the screen says so.
        login.findViewById(R.id.login_twitter).performClick();
        Host.idle();
        assertEquals("Twitter is not available", latestDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Facebook: the SDK's own login screen is asked for.
        login.findViewById(R.id.login_facebook).performClick();
        Host.idle();
        // Only the request to start FacebookActivity is checked; that activity is never run.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());

        // Sign-up mode: the terms text links to the privacy policy and the terms of service.
        login.findViewById(R.id.login_mode).performClick();
        // In sign-up mode, the view with the forget-password id holds the terms text, so the links
        // are read from it.
        TextView terms = login.findViewById(R.id.login_forget_password);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Each getNextStartedActivity call takes the next queued intent, so each pass sees the
        // intent from its own link's click.
        for (ClickableSpan link : links) {
            link.onClick(terms);
            assertEquals(WebActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }

        login.findViewById(R.id.login_skip).performClick();
        // Skip closes the login screen and leaves the account logged out.
        assertTrue(login.isFinishing());
        assertFalse(new AccountPreference(login).isLoggedIn());
    }
}

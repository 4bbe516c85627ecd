/*
 * Checks the account rules by running AUser calls against a separately launched account server
 * process that is shared by all tests in the class. Each test starts the app through Host, passes
 * an Outcome listener to an AUser call, and pumps the main looper until that listener reports. It
 * then compares the default shared preferences with the server's answer or with a snapshot taken
 * beforehand. Accounts and pictures are set up by calling the server directly, as another client
 * would. One test swaps the static Brewmaster.PRIVEZA_ACCOUNT_SERVER to an unused port and puts it
 * back afterwards.
 */
package co.priveza.brewmaster.account;

import static co.priveza.brewmaster.account.AccountServerProcess.openSettings;
import static co.priveza.brewmaster.account.AccountServerProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import co.priveza.brewmaster.Brewmaster;
import co.priveza.brewmaster.R;
import co.priveza.brewmaster.controller.AUser;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.view.MainActivity;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the account jobs rest on: the account is filled from the server's answer (and its
 * pictures fetched from the addresses in it); a failed call leaves the account as it was;
 * Facebook/Twitter associations store their type; a print's owner name comes from the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRulesTest {

    /**
     * Runs once before all tests; if something already answers on the server's port, that server
     * is reused and no process is launched.
     */
    @BeforeClass
    public static void server() throws Exception {
        AccountServerProcess.startIfNeeded();
    }

    /**
     * Only a process launched by startIfNeeded is destroyed; a server that was already running
     * keeps running.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        AccountServerProcess.stop();
    }

    /** Records what an AUser call reported. */
    private static class Outcome implements AUser.ApiListener {
        boolean done;
        boolean ok;
        String code;
        String message;

        @Override
        public void onSuccess() {
            done = true;
            ok = true;
        }

        @Override
        public void onFailed(String code, String message) {
            done = true;
            this.code = code;
            this.message = message;
        }

        /**
         * Fails the test through waitUntil's timeout if neither callback arrives; it returns this
         * so the assertions can chain.
         */
        Outcome await() throws InterruptedException {
            waitUntil("the account server's answer", () -> done);
            return this;
        }
    }

    /**
     * Copies the preferences into a HashMap, so the snapshot keeps its values when the preferences
     * change later and can be compared by equals.
     */
    private static Map<String, ?> storedAccount() {
        return new HashMap<>(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll());
    }

    @Test
    public void loginFillsTheAccountFromTheServersAnswer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An account made and given a picture elsewhere.
        String email = AccountServerProcess.newEmail("rita");
        // Registered directly on the server, so the app has stored nothing for this account until
        // its own login.
        JSONObject made = AccountServerProcess.call("POST", "register",
                new JSONObject().put("email", email).put("password", "pw").put("name", "Rita"));
        // A solid green 64x64 JPEG at quality 95, Base64 without line breaks, is sent as both
        // photo and icon.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        String base64 = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        AccountServerProcess.call("POST", "photo", new JSONObject().put("userid", made.getString("userid"))
                .put("usrtoken", made.getString("usrtoken")).put("photo", base64).put("icon", base64));
        AccountServerProcess.call("POST", "profile", new JSONObject().put("userid", made.getString("userid"))
                .put("usrtoken", made.getString("usrtoken")).put("location", "JP"));
        // The expected values come from a direct login; the comparison below relies on the server
        // answering the app's login with the same values, usrtoken included.
        JSONObject answer = AccountServerProcess.login(email, "pw");

        Host.start();
        Outcome outcome = new Outcome();
        AUser.currentUser(app).loginWithEmail(email, "pw", outcome);
        assertTrue(outcome.await().ok);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The type is not read from the answer; the app stores it to mark an email login.
        assertEquals(AccountPreference.TYPE_EMAIL, prefs.getString("type", ""));
        // The key is the assertion message, so a failure names the field that differs.
        for (String key : new String[]{"userid", "name", "email", "photo", "icon", "location", "usrtoken"}) {
            assertEquals(key, answer.getString(key), prefs.getString(key, ""));
        }
        // The stored icon address is host and path in the server's user-image folder, without a
        // scheme.
        assertTrue(prefs.getString("icon", "").startsWith("127.0.0.1:8765/usr_img/"));
        // The pictures are fetched from those addresses into the app's files.
        String userId = answer.getString("userid");
        // The pictures are downloaded in the background, so the main looper is pumped until both
        // can be read back from the app's files.
        waitUntil("the icon and photo", () -> PictureHelper.getProfileIconImage(app, userId) != null
                && PictureHelper.getProfileImage(app, userId) != null);
        Bitmap icon = PictureHelper.getProfileIconImage(app, userId);
        int center = icon.getPixel(32, 32);
        // JPEG shifts colours slightly, so the centre pixel is checked against ranges (green above
        // 240, red and blue below 16) rather than exact green; its hex value is the failure
        // message.
        assertTrue(Integer.toHexString(center), Color.green(center) > 240 && Color.red(center) < 16 && Color.blue(center) < 16);
    }

    @Test
    public void failedCallsLeaveTheAccountAsItWas() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.start();
        String email = AccountServerProcess.newEmail("fay");
        AUser user = AUser.currentUser(app);
        // An anonymous Outcome whose initializer makes the call with itself as the listener, so
        // call and await fit in one expression.
        assertTrue(new Outcome() {{ user.registerWithEmail(email, "pw", "Fay", this); }}.await().ok);
        // The baseline is the account stored by this successful registration.
        Map<String, ?> before = storedAccount();

        // Refused by the server: its code and message reach the listener; nothing is stored.
        Outcome wrong = new Outcome();
        user.loginWithEmail(email, "nope", wrong);
        wrong.await();
        assertEquals("wrong_password", wrong.code);
        assertEquals("The email or password is not correct.", wrong.message);
        assertEquals(before, storedAccount());

        Outcome taken = new Outcome();
        user.registerWithEmail(email, "pw2", "Other Fay", taken);
        assertEquals("email_taken", taken.await().code);
        assertEquals(before, storedAccount());

        // No server at all: the network error text, nothing stored.
        String server = Brewmaster.PRIVEZA_ACCOUNT_SERVER;
        // Binding to port 0 takes a free port; the socket closes when the try block ends, so
        // nothing is expected to listen there afterwards.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // AUser's requests follow this static field; the finally block restores it even when an
        // assertion fails, so later tests reach the real server again.
        Brewmaster.PRIVEZA_ACCOUNT_SERVER = "http://127.0.0.1:" + closedPort + "/";
        try {
            Outcome offline = new Outcome();
            // The local location change is made before the snapshot, so the failed update must
            // leave that unsent change in place as well.
            new AccountPreference(app).setLocation("FR");
            before = storedAccount();
            user.updateProfileToServer(false, offline);
            offline.await();
            // A connection failure gives the code "network" and the app's own network_error text,
            // not a server message.
            assertEquals("network", offline.code);
            assertEquals(app.getString(R.string.network_error), offline.message);
            assertEquals(before, storedAccount());
        } finally {
            Brewmaster.PRIVEZA_ACCOUNT_SERVER = server;
        }
    }

    @Test
    public void facebookAndTwitterAssociationsStoreTheirType() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Host.start();
        AUser user = AUser.currentUser(app);
        AccountPreference account = new AccountPreference(app);
        // nanoTime keeps the id new on each run, so the first association creates a new account
        // even though the server keeps its data folder between runs.
        String facebookId = String.valueOf(System.nanoTime());

        assertTrue(new Outcome() {{ user.fbAsso("fb-token", facebookId, "Fiona", this); }}.await().ok);
        assertEquals(AccountPreference.TYPE_FACEBOOK, account.getLoginType());
        assertEquals("Fiona", account.getName());
        String userId = account.getUserId();
        // Only email accounts are offered the password change.
        View page = openSettings(main);
        assertEquals(View.GONE, page.findViewById(R.id.setting_item_change_password).getVisibility());
        assertEquals("Fiona", ((TextView) page.findViewById(R.id.setting_item_account_text)).getText().toString());

        // The same Facebook id is the same account.
        account.clear();
        assertTrue(new Outcome() {{ user.fbAsso("fb-token-2", facebookId, "Fiona", this); }}.await().ok);
        assertEquals(userId, account.getUserId());

        // The same id string is used for Twitter; only the stored type and name are checked here,
        // not the user id.
        assertTrue(new Outcome() {{ user.twAsso("tw-token", facebookId, "Tom", this); }}.await().ok);
        assertEquals(AccountPreference.TYPE_TWITTER, account.getLoginType());
        assertEquals("Tom", account.getName());
    }

    @Test
    public void brewPrintOwnerNameComesFromTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.start();
        JSONObject owner = AccountServerProcess.call("POST", "register", new JSONObject()
                .put("email", AccountServerProcess.newEmail("olga")).put("password", "pw").put("name", "Olga"));
        TextView label = new TextView(app);
        // Starting hidden shows that setBrewPrintOwner makes the label visible at once, before the
        // name arrives.
        label.setVisibility(View.GONE);
        AUser.currentUser(app).setBrewPrintOwner(label, owner.getString("userid"));
        assertEquals(View.VISIBLE, label.getVisibility());
        waitUntil("the owner's name", () -> "Olga".contentEquals(label.getText()));
        // Only the presence of the tag that setBrewPrintOwner sets is checked, not its value.
        assertNotNull(label.getTag());
    }
}

package co.priveza.brewmaster.account;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.view.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account-server stand-in (stubs/server/AccountServer.java) for the tests, at the address the
 * app's setting names, plus what the tests do around it: wait for answers, talk to it directly.
 */
public class AccountServerProcess {

    /** Where the app's setting (R.string.priveza_account_server) points. */
    static final String HOST = "127.0.0.1";
    static final int PORT = 8765;
    /** The server's data folder; .ci/run starts it with the same one. */
    static final File DATA_DIR = new File("target/account-server");

    private static Process sProcess;

    /** Starts the server unless one is already up (e.g. started by .ci/run). */
    public static synchronized void startIfNeeded() throws Exception {
        if (isUp()) {
            return;
        }
        DATA_DIR.mkdirs();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        sProcess = new ProcessBuilder(java, "stubs/server/AccountServer.java", String.valueOf(PORT), DATA_DIR.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File("target/account-server-test.log"))
                .start();
        long end = System.currentTimeMillis() + 60000;
        while (!isUp()) {
            if (System.currentTimeMillis() > end) {
                fail("account server did not start, see target/account-server-test.log");
            }
            Thread.sleep(100);
        }
    }

    /** Stops the server if this class started it. */
    public static synchronized void stop() throws Exception {
        if (sProcess != null) {
            sProcess.destroy();
            sProcess.waitFor();
            sProcess = null;
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** An email no other test run has used. */
    static String newEmail(String who) {
        return who + "." + System.nanoTime() + "@example.com";
    }

    /**
     * Runs the main looper (where AUser's listeners run) until the condition holds. The app's
     * clock moves on as real time does, so delayed work of background threads (e.g. Picasso's
     * batching) comes due too.
     */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The message of the dialog shown last, or null when it shows none. */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits until the dialog shown last carries this message. */
    static void waitForDialog(String message) throws InterruptedException {
        waitUntil("dialog \"" + message + "\"", () -> message.equals(latestDialogMessage()));
    }

    /** Taps Settings in the drawer and returns the page's view. */
    static View openSettings(MainActivity main) {
        main.findViewById(R.id.drawer_settings).performClick();
        Host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sends one request to the server, as another device would, and returns its JSON answer. */
    static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + HOST + ":" + PORT + "/" + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            answer.put("_status", status);
            return answer;
        }
    }

    static JSONObject login(String email, String password) throws Exception {
        JSONObject answer = call("POST", "login", new JSONObject().put("email", email).put("password", password));
        assertTrue(answer.toString(), answer.getInt("_status") == 200 || answer.getInt("_status") == 401);
        return answer;
    }

    /** Fetches a URL the way the app stores it (host/path without the scheme). */
    static byte[] fetch(String hostAndPath) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + hostAndPath).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static String outbox() throws IOException {
        File file = new File(DATA_DIR, "outbox.txt");
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}

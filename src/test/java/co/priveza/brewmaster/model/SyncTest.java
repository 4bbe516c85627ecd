/*
 * Runs the sync path end to end against a local Parse server reached through its REST API. Each
 * test writes prints and queue entries through DataProvider, then calls uploadBrewPrints or
 * fetchBrewPrints. It then polls the server with plain HTTP requests, and the local store, until
 * the expected state shows. Rows are matched by a random uuid per print, and a random user id is
 * set as the logged-in account before each test. One test stops and restarts the server with a
 * shell script to check that a failed upload stays queued and is retried.
 */
package co.priveza.brewmaster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.account.AccountServerProcess;
import co.priveza.brewmaster.controller.AUser;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.model.entity.SyncData;
import co.priveza.brewmaster.utils.BusProvider;
import co.priveza.brewmaster.view.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sync against the running Parse server (server/parse): the upload queue reaches the server, remote
 * prints reach Home, a print saved logged out moves to the account, and fetchBrewPrints merges by
 * its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * REST endpoint of the class holding the prints; post, rows and remote all build their
     * requests from it.
     */
    private static final String CLASS_URL = "http://127.0.0.1:1337/parse/classes/brewprint2";

    private final DataProvider data = DataProvider.getInstance();
    /**
     * Set anew in logIn before every test; print and post stamp it on each row they make.
     */
    private String user;

    @Before
    public void logIn() throws Exception {
        // A random suffix keeps each test's account apart from those of earlier tests and runs.
        user = "sync-" + UUID.randomUUID();
        new AccountPreference(RuntimeEnvironment.getApplication())
                .save(new JSONObject().put("userid", user).put("name", "Sync"), AccountPreference.TYPE_EMAIL);
    }

    @Test
    public void savedEditedAndDeletedPrintFollowsOnTheServer() throws Exception {
        Host.start();
        BrewPrint bp = print("saved");
        bp.setWeightDataList(Arrays.asList(0.0, 12.5, 30.0));
        bp.setLatitude(52.5);
        bp.setLongitude(13.4);
        // queue saves the print, adds a CREATE entry and starts an upload; waitFor then polls the
        // server until the row appears.
        queue(bp, SyncData.Action.CREATE);

        JSONObject row = waitFor(() -> remote(bp.getUuid()));
        assertEquals("saved", row.getString("name"));
        // The list 0.0, 12.5, 30.0 comes back as a JSON array in which whole numbers lose their
        // .0, hence the exact text.
        assertEquals("[0,12.5,30]", row.getJSONArray("weightData").toString());
        // Latitude and longitude travel together as one location object; only the longitude is
        // checked, to within 1e-9.
        assertEquals(13.4, row.getJSONObject("location").getDouble("longitude"), 1e-9);

        bp.setName("edited");
        queue(bp, SyncData.Action.MODIFY);
        // The row already exists from the CREATE, so remote does not return null here; null from
        // the lambda keeps waitFor polling until the new name is up.
        waitFor(() -> "edited".equals(remote(bp.getUuid()).optString("name")) ? true : null);

        // Deleted locally first; queue does not save for DELETE, so the row is not stored again.
        data.deleteBrewPrint(bp);
        queue(bp, SyncData.Action.DELETE);
        waitFor(() -> remote(bp.getUuid()) == null ? true : null);
        // An empty queue shows that every finished entry was removed.
        waitFor(() -> data.getOldestSyncData() == null ? true : null);

        // Weight data that does not read goes up without it, and the queue moves on.
        BrewPrint unreadable = print("unreadable");
        // A cut-off JSON text that cannot be read as a list.
        unreadable.setWeightData("[12.5,");
        queue(unreadable, SyncData.Action.CREATE);
        BrewPrint next = print("next");
        queue(next, SyncData.Action.CREATE);
        // next is queued behind the unreadable print, so its arrival shows the queue did not stall
        // on the bad entry.
        assertFalse(waitFor(() -> remote(unreadable.getUuid())).has("weightData"));
        waitFor(() -> remote(next.getUuid()));
    }

    @Test
    public void remotePrintShowsInHomeAfterStart() throws Exception {
        // Created straight on the server before the app starts, so only the fetch at start can
        // bring it into the store.
        String uuid = post(new JSONObject().put("name", "From the web"));

        MainActivity main = Host.start();
        // Waits until the fetched print is stored locally before looking at the list.
        waitFor(() -> data.getBrewPrintByUuid(uuid));
        RecyclerView list = main.findViewById(R.id.home_list);
        // Idled again after the store holds the print, so the list gets a turn to show it before
        // child 0 is read.
        Host.idle();
        TextView title = list.getChildAt(0).findViewById(R.id.home_brew_print_title);
        assertEquals("From the web", title.getText().toString());
    }

    @Test
    public void printSavedLoggedOutGoesUpAfterLogin() throws Exception {
        AccountServerProcess.startIfNeeded();
        // Saving an empty account object replaces the one logIn stored, so the app starts logged
        // out.
        new AccountPreference(RuntimeEnvironment.getApplication()).save(new JSONObject(), AccountPreference.TYPE_EMAIL);
        Host.start();
        BrewPrint bp = print("offline");
        // The print carries no user id, as one made while logged out would.
        bp.setUserId("");
        queue(bp, SyncData.Action.CREATE);
        // The entry is still queued after uploadBrewPrints ran, so nothing went up without an
        // account.
        assertEquals(bp.getUuid(), data.getOldestSyncData().getUuid());

        // A random address makes each run register a new account; onFailed throws so that a
        // refused registration fails the test.
        AUser.currentUser(RuntimeEnvironment.getApplication()).registerWithEmail(
                UUID.randomUUID() + "@example.com", "secret", "Later", new AUser.ApiListener() {
                    public void onSuccess() {
                    }

                    public void onFailed(String code, String message) {
                        throw new AssertionError(message);
                    }
                });
        // No upload call is made after the registration; the queued print has to go up on its own.
        JSONObject row = waitFor(() -> remote(bp.getUuid()));
        String account = new AccountPreference(RuntimeEnvironment.getApplication()).getUserId();
        // The server row carries the new account's id, not the empty one the print was saved with.
        assertEquals(account, row.getString("userId"));
        // The local copy is moved to the account as well.
        waitFor(() -> account.equals(data.getBrewPrintByUuid(bp.getUuid()).getUserId()) ? true : null);

        // Home lists it after a restart, and the server holds it once.
        MainActivity main = Host.start();
        // After the restart the queue must drain without sending the print a second time.
        waitFor(() -> data.getOldestSyncData() == null ? true : null);
        RecyclerView list = main.findViewById(R.id.home_list);
        assertEquals("offline", ((TextView) list.getChildAt(0).findViewById(R.id.home_brew_print_title)).getText().toString());
        // Exactly one server row for the uuid: the restart did not upload the print again.
        assertEquals(1, rows(bp.getUuid()).length());
    }

    @Test
    public void failedUploadKeepsItsEntryAndRetriesWhenTheServerIsBack() throws Exception {
        Host.start();
        // Collects the result code of each UploadResultEvent posted on the bus while registered.
        Results results = new Results();
        BusProvider.getInstance().register(results);
        BrewPrint bp = print("while down");
        // Stopped before queue runs, so the first upload attempt finds no server.
        parseServer("stop");
        try {
            queue(bp, SyncData.Action.CREATE);
            // The SDK gives up after its own retries, some seconds later.
            waitFor(() -> results.codes.contains(UploadResultEvent.RESULT_FAILED) ? true : null);
            // The failed entry is still the oldest, so it stays in line to be tried again.
            assertEquals(bp.getUuid(), data.getOldestSyncData().getUuid());
        } finally {
            // Restarted and unsubscribed in finally, so a failing assertion does not leave the
            // server down for the other tests.
            parseServer("start");
            BusProvider.getInstance().unregister(results);
        }
        // Moves the main looper clock 20 seconds ahead so any retry scheduled on it comes due.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> remote(bp.getUuid()));
        waitFor(() -> data.getOldestSyncData() == null ? true : null);
    }

    /**
     * Bus subscriber used by the failure test; codes keeps the result codes in the order they
     * arrive.
     */
    public static class Results {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void onEvent(UploadResultEvent event) {
            codes.add(event.resultCode);
        }
    }

    private static void parseServer(String command) throws Exception {
        // Runs the server script with the given command, sharing this process's console, and fails
        // unless it exits with 0.
        assertEquals(0, new ProcessBuilder("bash", "server/parse/run.sh", command).inheritIO().start().waitFor());
    }

    @Test
    public void fetchMergesByTheRules() throws Exception {
        // Remote newer than the local copy: overwritten.
        String newer = post(new JSONObject().put("name", "remote name"));
        BrewPrint local = print("local name");
        local.setUuid(newer);
        // An updatedAt of time 0 is older than the server's copy, so the remote version must win.
        local.setUpdatedAt(new Date(0));
        data.saveBrewPrint(local);
        // Deleted here with the DELETE still queued: not created again.
        String pendingDelete = post(new JSONObject().put("name", "deleted here"));
        // Only the queued DELETE knows of this print; nothing is stored locally for it.
        data.saveSyncData(new SyncData(null, SyncData.Action.DELETE, new Date(), "BrewPrint", pendingDelete));
        // Once uploaded, now gone from the server: pruned. Never uploaded: kept.
        BrewPrint goneRemotely = print("gone");
        // remoteExist marks the print as once uploaded, and it has no server row, so the fetch
        // should drop it.
        goneRemotely.setRemoteExist(true);
        data.saveBrewPrint(goneRemotely);
        BrewPrint onlyLocal = print("only here");
        // The same kind of print without remoteExist, so it must be kept.
        data.saveBrewPrint(onlyLocal);

        data.fetchBrewPrints();
        // Waits for the overwrite, then checks the other three cases.
        waitFor(() -> "remote name".equals(data.getBrewPrintByUuid(newer).getName()) ? true : null);

        assertNull(data.getBrewPrintByUuid(pendingDelete));
        assertNull(data.getBrewPrintByUuid(goneRemotely.getUuid()));
        assertNotNull(data.getBrewPrintByUuid(onlyLocal.getUuid()));
    }

    /**
     * Builds an unsaved print with a random uuid, owned by the current test user.
     */
    private BrewPrint print(String name) {
        BrewPrint bp = new BrewPrint();
        bp.setUuid(UUID.randomUUID().toString());
        bp.setUserId(user);
        bp.setName(name);
        bp.setBrewedAt(new Date());
        bp.setOs("android");
        bp.setApp("co.priveza.brewmaster.android");
        return bp;
    }

    /** What ShowBrewPrintActivity and Home do after a change: store, queue, upload. */
    private void queue(BrewPrint bp, SyncData.Action action) throws Exception {
        // DELETE skips the save, so a print already deleted locally is not stored again.
        if (action != SyncData.Action.DELETE) {
            data.saveBrewPrint(bp);
        }
        data.saveSyncData(new SyncData(null, action, new Date(), "BrewPrint", bp.getUuid()));
        // Starts an upload pass right after queuing; any older queued entries are still ahead of
        // this one.
        data.uploadBrewPrints();
    }

    /** Runs the main looper until the answer is not null; the SDK calls back on it. */
    private static <T> T waitFor(Supplier<T> answer) throws InterruptedException {
        // 600 rounds of 50 ms sleep make up the 30 seconds named in the failure message, not
        // counting the time spent idling.
        for (int i = 0; i < 600; i++) {
            Host.idle();
            T value = answer.get();
            if (value != null) {
                return value;
            }
            // Sleeping gives background network threads time to progress between looper turns.
            Thread.sleep(50);
        }
        throw new AssertionError("no answer in 30 s");
    }

    private String post(JSONObject row) throws Exception {
        String uuid = UUID.randomUUID().toString();
        // brewedAt is sent in the typed Date form the Parse REST API uses for date fields.
        row.put("uuid", uuid).put("userId", user)
                .put("brewedAt", new JSONObject().put("__type", "Date").put("iso", "2026-12-01T08:00:00.000Z"));
        JSONObject answer = new JSONObject(http("POST", CLASS_URL, row.toString()));
        // A created row answers with its objectId; the uuid returned is the test's own key for the
        // row.
        assertTrue(answer.has("objectId"));
        return uuid;
    }

    private JSONObject remote(String uuid) {
        try {
            JSONArray rows = rows(uuid);
            // Null when no row has the uuid, so callers can wait for a row to appear or to vanish.
            return rows.length() == 0 ? null : rows.getJSONObject(0);
        } catch (Exception e) {
            // Checked exceptions are wrapped because Supplier cannot throw them.
            throw new AssertionError(e);
        }
    }

    private static JSONArray rows(String uuid) throws Exception {
        // The where filter is a JSON object matching on uuid, URL-encoded into the query string.
        String where = URLEncoder.encode(new JSONObject().put("uuid", uuid).toString(), "UTF-8");
        return new JSONObject(http("GET", CLASS_URL + "?where=" + where, null)).getJSONArray("results");
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Sent with the master key so the test can read and write rows regardless of per-row
        // permissions.
        c.setRequestProperty("X-Parse-Application-Id", "brewmaster");
        c.setRequestProperty("X-Parse-Master-Key", "brewmaster-master");
        c.setRequestProperty("Content-Type", "application/json");
        // A null body means the request is sent without one, as for GET.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The \A delimiter makes the whole stream one token; an empty body gives an empty string.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}

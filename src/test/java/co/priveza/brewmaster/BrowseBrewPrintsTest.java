/*
 * Exercises the home list against brew prints seeded straight into the shared DataProvider before
 * MainActivity is started through Host. The first test covers order by brew time, the bean search,
 * opening a row, swipe-delete and the state of the reused row. The second holds a photo download
 * on a local HTTP server until a search has rebound its row to another print. Host.idle drains the
 * main looper after each UI step so that the list reflects the change before titles or views are
 * read.
 */
package co.priveza.brewmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.model.entity.SyncData;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.view.MainActivity;
import co.priveza.brewmaster.view.ShowBrewPrintActivity;

import com.daimajia.swipe.SwipeLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Browsing through the app: Home lists the stored prints newest first, the search field finds by bean,
 * a tap opens the print, and a swiped row's delete removes the row and the photo file and queues a remote DELETE, and the next print
 * takes the row closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseBrewPrintsTest {

    /**
     * Builds a minimal print from epoch milliseconds; the photo name list is set only when a photo
     * is given, so passing null leaves it at the entity's default.
     */
    private static BrewPrint print(String uuid, String name, String bean, long brewedAt, String photo) {
        BrewPrint bp = new BrewPrint();
        bp.setUuid(uuid);
        bp.setUserId("");
        bp.setName(name);
        bp.setBean(bean);
        bp.setBrewedAt(new Date(brewedAt));
        if (photo != null) {
            bp.setPhotoNameList(Arrays.asList(photo));
        }
        return bp;
    }

    /**
     * Reads only the child views currently attached to the RecyclerView, in layout order, and
     * skips rows with no title view, so the trailing "Log a brew" row never appears in the result.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.home_brew_print_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void newestFirstSearchAndDelete() throws Exception {
        // The empty file exists only so that the delete step can prove the photo is removed from
        // disk; mkdirs covers a photo directory that does not exist yet.
        File photo = PictureHelper.getBrewPhotoFile(RuntimeEnvironment.getApplication(), "old.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        // Save order differs from brew order on purpose: u-new (1718090000000) is newer than u-old
        // (1718000000000), which is newer than u-first (1717900000000), so the list must read
        // Tuesday, Monday, Sunday.
        DataProvider.getInstance().saveBrewPrint(print("u-old", "Monday", "Kenya AA", 1718000000000L, "old.jpg"));
        DataProvider.getInstance().saveBrewPrint(print("u-new", "Tuesday", "Brazil", 1718090000000L, null));
        DataProvider.getInstance().saveBrewPrint(print("u-first", "Sunday", "Brazil", 1717900000000L, null));

        MainActivity main = Host.start();
        RecyclerView list = main.findViewById(R.id.home_list);
        assertEquals(Arrays.asList("Tuesday", "Monday", "Sunday"), titles(list));
        assertEquals(4, list.getChildCount()); // three prints and "Log a brew"
        Host.screenshot(main, "home_prints");

        EditText search = main.findViewById(R.id.home_search);
        // The lower-case "kenya" still matches "Kenya AA" and filters out both Brazil prints.
        search.setText("kenya");
        Host.idle();
        assertEquals(Arrays.asList("Monday"), titles(list));
        search.setText("");
        Host.idle();
        assertEquals(Arrays.asList("Tuesday", "Monday", "Sunday"), titles(list));

        // A tap on a row opens it.
        list.getChildAt(0).findViewById(R.id.brewprint_data).performClick();
        assertEquals(ShowBrewPrintActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Swipe the "Monday" row open and tap its delete button.
        SwipeLayout row = list.getChildAt(1).findViewById(R.id.swipe);
        row.open();
        row.findViewById(R.id.brewprint_delete).performClick();
        Host.idle();

        assertEquals(Arrays.asList("Tuesday", "Sunday"), titles(list));
        assertNull(DataProvider.getInstance().getBrewPrintByUuid("u-old"));
        assertFalse(photo.exists());
        // Taking the oldest queued sync entry assumes that nothing else was queued earlier in this
        // test.
        SyncData queued = DataProvider.getInstance().getOldestSyncData();
        assertEquals(SyncData.Action.DELETE, queued.getAction());
        assertEquals("u-old", queued.getUuid());
        assertEquals("BrewPrint", queued.getCategory());

        // The print that takes the deleted row's place is shown closed, and a tap opens it.
        SwipeLayout next = list.getChildAt(1).findViewById(R.id.swipe);
        assertEquals(0, next.getSurfaceView().getTranslationX(), 0);
        next.getSurfaceView().performClick();
        // The started intent carries the print as a parcelable under "extra_brew_print", which
        // shows that the reused row opens its new print rather than the deleted one.
        BrewPrint opened = shadowOf(main).getNextStartedActivity().getParcelableExtra("extra_brew_print");
        assertEquals("u-first", opened.getUuid());
    }

    /**
     * Returns 0 when no bitmap has been loaded, a value that can never equal Color.GREEN, so an
     * empty row also fails the final check.
     */
    private static int centre(RecyclerView list, int row) {
        ImageView photo = list.getChildAt(row).findViewById(R.id.home_brew_print_photo);
        if (!(photo.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * An 8x8 solid-colour PNG is enough for a decoder to produce a bitmap whose centre pixel
     * identifies which file was shown.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A photo that finishes downloading after its row shows another print stays out of that row. */
    @Test
    public void lateDownloadKeepsToItsPrint() throws Exception {
        // The latch keeps the server from answering until the row that started the download has
        // been rebound to another print.
        CountDownLatch release = new CountDownLatch(1);
        byte[] red = png(Color.RED);
        // Port 0 lets the system pick a free loopback port, and the URL below is built from the
        // address actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Runs on the server's own thread, so blocking here stalls only the download and
                // not the main looper.
                release.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, red.length);
            exchange.getResponseBody().write(red);
            exchange.close();
        });
        server.start();
        try {
            BrewPrint remote = print("u-remote", "Remote", "Kenya AA", 1718090000000L, "remote.png");
            remote.setPhotoUrlList(Arrays.asList("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/remote.png"));
            DataProvider.getInstance().saveBrewPrint(remote);
            File local = PictureHelper.getBrewPhotoFile(RuntimeEnvironment.getApplication(), "local.png");
            local.getParentFile().mkdirs();
            Files.write(local.toPath(), png(Color.GREEN));
            // The remote print is newer, so it takes row 0 and starts its download when the list
            // is first shown.
            DataProvider.getInstance().saveBrewPrint(print("u-local", "Local", "Brazil", 1718000000000L, "local.png"));

            MainActivity main = Host.start();
            RecyclerView list = main.findViewById(R.id.home_list);
            View firstRow = list.getChildAt(0);
            // The search leaves only the local print, in the row that was downloading.
            ((EditText) main.findViewById(R.id.home_search)).setText("brazil");
            Host.idle();
            assertEquals(Arrays.asList("Local"), titles(list));
            // assertSame proves that the very view that began the remote download is now bound to
            // "Local".
            assertSame(firstRow, list.getChildAt(0));
            release.countDown();

            File downloaded = PictureHelper.getBrewPhotoFile(main, "remote.png");
            // Waits up to about 3 s of real time for the downloaded file to reach its full length.
            for (int i = 0; i < 300 && downloaded.length() < red.length; i++) {
                Thread.sleep(10);
            }
            // A further 100 rounds of sleeping and idling the main looper give any posted
            // completion callback the chance to run before the check.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            // Green means the row still shows the local photo; red would mean the late download
            // landed in the reused row.
            assertEquals(Color.GREEN, centre(list, 0));
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}

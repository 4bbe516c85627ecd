package co.priveza.brewmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * J8 through the app: Home lists the stored prints newest first, the search field finds by bean,
 * a tap opens the print, and a swiped row's delete removes the row and the photo file and queues a remote DELETE, and the next print
 * takes the row closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseBrewPrintsTest {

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
        File photo = PictureHelper.getBrewPhotoFile(RuntimeEnvironment.getApplication(), "old.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        DataProvider.getInstance().saveBrewPrint(print("u-old", "Monday", "Kenya AA", 1718000000000L, "old.jpg"));
        DataProvider.getInstance().saveBrewPrint(print("u-new", "Tuesday", "Brazil", 1718090000000L, null));
        DataProvider.getInstance().saveBrewPrint(print("u-first", "Sunday", "Brazil", 1717900000000L, null));

        MainActivity main = Host.start();
        RecyclerView list = main.findViewById(R.id.home_list);
        assertEquals(Arrays.asList("Tuesday", "Monday", "Sunday"), titles(list));
        assertEquals(4, list.getChildCount()); // three prints and "Log a brew"
        Host.screenshot(main, "home_prints");

        EditText search = main.findViewById(R.id.home_search);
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
        SyncData queued = DataProvider.getInstance().getOldestSyncData();
        assertEquals(SyncData.Action.DELETE, queued.getAction());
        assertEquals("u-old", queued.getUuid());
        assertEquals("BrewPrint", queued.getCategory());

        // The print that takes the deleted row's place is shown closed, and a tap opens it.
        SwipeLayout next = list.getChildAt(1).findViewById(R.id.swipe);
        assertEquals(0, next.getSurfaceView().getTranslationX(), 0);
        next.getSurfaceView().performClick();
        BrewPrint opened = shadowOf(main).getNextStartedActivity().getParcelableExtra("extra_brew_print");
        assertEquals("u-first", opened.getUuid());
    }
}

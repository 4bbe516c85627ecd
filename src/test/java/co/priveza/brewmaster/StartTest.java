/*
 * Drives the app from a cold start under Robolectric. The first test checks the logged-out home
 * list, the connect-scale dialog, and the scale, converter and settings pages reached from the
 * drawer, then follows the hand-off to SetteActivity, saving a screenshot of each. The second test
 * saves an email login before start so the drawer's log-out item shows, logs out, and checks that
 * the drawer and Settings revert. Both tests reach pages through openDrawerItem, which opens the
 * drawer without animation and clicks an item, with Host.idle after each step so the checks that
 * follow see the settled screen.
 */
package co.priveza.brewmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.view.MainActivity;
import co.priveza.brewmaster.view.SetteActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app starts from the launcher, MainActivity shows, and every drawer page opens. Writes
 * target/screenshots/{home,drawer,scale,converter,settings,sette}.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** What a user does: open the drawer and tap the item. */
    static void openDrawerItem(MainActivity main, int itemId) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation (false), and the idle before the click lets that open
        // settle.
        Host.idle();
        main.findViewById(itemId).performClick();
        Host.idle();
    }

    /**
     * The cast is unchecked, so the id must name a TextView on the current page; an id not found
     * gives a NullPointerException.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndOpensEveryPage() throws Exception {
        MainActivity main = Host.start();

        Brewmaster app = (Brewmaster) main.getApplication();
        assertNotNull("scale service bound", app.getScaleCommunicationService());
        // Checks that the account server address is the loopback address, which the account tests
        // rely on.
        assertTrue(Brewmaster.PRIVEZA_ACCOUNT_SERVER.startsWith("http://127.0.0.1:"));
        // The app starts logged out, so the drawer's log-out item is hidden; the second test
        // covers the logged-in case.
        assertEquals(View.GONE, main.findViewById(R.id.drawer_logout).getVisibility());

        // Home: no prints yet, so the only row is "Log a brew".
        RecyclerView list = main.findViewById(R.id.home_list);
        assertEquals(1, list.getChildCount());
        assertEquals(main.getString(R.string.home_btn_log_a_brew),
                ((TextView) list.getChildAt(0).findViewById(R.id.home_text_new_item)).getText().toString());
        assertEquals(main.getString(R.string.drawer_title_home), text(main, R.id.toolbar_title));
        Host.screenshot(main, "home");

        // With no scale connected, "Log a brew" only shows the OK dialog.
        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_msg_connect_scale),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The click queued no activity, so without a scale the brew screen is not opened.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Dismissed so the dialog does not cover the screen in the screenshots that follow.
        dialog.dismiss();

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Host.idle();
        Host.screenshot(main, "drawer");

        openDrawerItem(main, R.id.drawer_scale);
        // Four dashes are the weight text shown when there is no scale reading.
        assertEquals("----", text(main, R.id.p1_weight_text));
        Host.screenshot(main, "scale");

        openDrawerItem(main, R.id.drawer_converter);
        assertNotNull(main.findViewById(R.id.fragment_converter_ratio));
        Host.screenshot(main, "converter");

        openDrawerItem(main, R.id.drawer_settings);
        assertEquals(main.getString(R.string.setting_item_login), text(main, R.id.setting_item_account_text));
        Host.screenshot(main, "settings");

        openDrawerItem(main, R.id.drawer_sette);
        // Sette opens as its own activity rather than as a drawer page, so the test takes the
        // started SetteActivity before the screenshot.
        SetteActivity sette = Host.follow(main, SetteActivity.class);
        Host.screenshot(sette, "sette");
    }

    @Test
    public void logOutShowsOnlyWhenLoggedIn() throws Exception {
        // The account is saved through the application context before MainActivity starts, so the
        // first screen already reads it as logged in.
        AccountPreference account = new AccountPreference(org.robolectric.RuntimeEnvironment.getApplication());
        account.save(new JSONObject().put("userid", "user-1").put("name", "Ann"), AccountPreference.TYPE_EMAIL);

        MainActivity main = Host.start();
        openDrawerItem(main, R.id.drawer_settings);
        assertEquals("Ann", text(main, R.id.setting_item_account_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_logout).getVisibility());

        openDrawerItem(main, R.id.drawer_logout);
        // The log-out item clears the stored account, and the same AccountPreference instance
        // reports it.
        assertFalse(account.isLoggedIn());
        assertEquals(View.GONE, main.findViewById(R.id.drawer_logout).getVisibility());
        assertEquals(main.getString(R.string.setting_item_login), text(main, R.id.setting_item_account_text));
    }
}

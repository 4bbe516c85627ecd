/*
 * Robolectric tests of the Settings drawer page and the About and Feedback screens it leads to,
 * run in Robolectric's native graphics mode, which really draws the views. Each test starts
 * MainActivity with Host.start and opens Settings with openSettings. It then clicks views and
 * checks the text shown, dialogs, toasts or started intents, reaching new screens through
 * Host.follow. The first test also ends the activity and starts a fresh one, so a pass shows that
 * the switches and the temperature unit are read back from the preference file. It then opens a
 * saved brew to see the chosen unit applied there.
 */
package co.priveza.brewmaster.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.view.MainActivity;
import co.priveza.brewmaster.view.ShowBrewPrintActivity;
import co.priveza.brewmaster.view.WebActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Settings drawer page, About and Feedback, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPageTest {

    /**
     * The switch rows flipped in the restart test. before[] and the "switch i" failure message use
     * this same index order, so a row added here is also clicked and checked after the restart.
     */
    private static final int[] SWITCHES = {
            R.id.setting_item_switch_auto_connect,
            R.id.setting_item_switch_remember_notes,
            R.id.setting_item_switch_voice,
            R.id.setting_item_switch_keep_highest_weight,
            R.id.setting_item_switch_show_score,
    };

    /** Taps Settings in the drawer and returns the page's view. */
    static View openSettings(MainActivity main) {
        main.findViewById(R.id.drawer_settings).performClick();
        Host.idle();
        // Reads the page from whatever fragment sits in main_container after the tap. If no
        // fragment is there, findFragmentById gives null and getView fails with a
        // NullPointerException.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
    }

    @Test
    public void switchesAndTemperatureUnitSurviveARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Host.start();
        View page = openSettings(main);
        Host.screenshot(main, "settings_page");

        // Each switch's state is recorded before its click flips it, so the later check expects
        // the opposite value whatever the defaults are. For example, a switch that starts off must
        // read on after the restart.
        boolean[] before = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            Switch sw = page.findViewById(SWITCHES[i]);
            before[i] = sw.isChecked();
            sw.performClick();
        }
        // The first entry of the unit array is expected as the unit shown before any choice is
        // made.
        String[] units = app.getResources().getStringArray(R.array.setting_temperature_unit_array);
        assertEquals(units[0], ((TextView) page.findViewById(R.id.setting_item_text_temperature_unit)).getText().toString());

        // The temperature row opens the unit list; the user picks the second unit.
        page.findViewById(R.id.setting_item_temperature_unit).performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // performItemClick calls the list's item-click listener as a tap would, here for position
        // 1 with its own item id. The dialog must then close by itself.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Host.idle();
        assertFalse(dialog.isShowing());
        assertEquals(units[1], ((TextView) page.findViewById(R.id.setting_item_text_temperature_unit)).getText().toString());

        // The values are on disk, so they outlive the process.
        File prefs = new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml");
        // The default preference file is named after the package plus _preferences, so this reads
        // what was written to disk. The whole XML is the assertion message, so a failure prints
        // the file.
        String xml = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("auto_connect") && xml.contains("show_score") && xml.contains(units[1]));

        // Finishing and starting a new MainActivity makes the page load its values again instead
        // of reusing the old views.
        main.finish();
        Host.idle();
        // A print stored at 90 and stamped with the stored account's user id gives the home list a
        // row to open later. The home.getChildAt(0) lookup below takes it to be the first row.
        BrewPrint print = new BrewPrint();
        print.setUuid("uuid-temp");
        print.setUserId(new AccountPreference(app).getUserId());
        print.setBrewedAt(new Date());
        print.setName("Hot one");
        print.setTemp(90);
        DataProvider.getInstance().saveBrewPrint(print);

        main = Host.start();
        page = openSettings(main);
        // Each switch must now show the opposite of its first state, because each was clicked once
        // before the restart.
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals("switch " + i, !before[i], ((Switch) page.findViewById(SWITCHES[i])).isChecked());
        }
        assertEquals(units[1], ((TextView) page.findViewById(R.id.setting_item_text_temperature_unit)).getText().toString());

        // A brew screen shows the stored 90 degrees Celsius in the picked unit.
        main.findViewById(R.id.drawer_home).performClick();
        Host.idle();
        RecyclerView home = main.findViewById(R.id.home_list);
        home.getChildAt(0).findViewById(R.id.brewprint_data).performClick();
        ShowBrewPrintActivity show = Host.follow(main, ShowBrewPrintActivity.class);
        // The expected 194.0 is 90 × 9 / 5 + 32, the Celsius to Fahrenheit conversion, so the
        // second unit in the array is taken to be Fahrenheit.
        assertEquals("194.0", ((TextView) show.findViewById(R.id.show_brew_print_edit_temp)).getText().toString());
        assertEquals(units[1], ((TextView) show.findViewById(R.id.show_brew_print_text_temp_unit)).getText().toString());
    }

    @Test
    public void versionWebsiteAndAboutPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Host.start();
        View page = openSettings(main);

        // The expected label is the setting_item_version text, a space, versionName, a dot, then
        // versionCode. For example, "Version", "1.4" and 12 give "Version 1.4.12".
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        String version = app.getString(R.string.setting_item_version) + " " + info.versionName + "." + info.versionCode;
        assertEquals(version, ((TextView) page.findViewById(R.id.setting_item_text_version)).getText().toString());

        page.findViewById(R.id.setting_item_priveza_web).performClick();
        // getNextStartedActivity takes the next intent started from main, so the website row must
        // start a VIEW intent whose data is the URI in the setting_item_priveza_web string.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(app.getString(R.string.setting_item_priveza_web)), web.getData());

        page.findViewById(R.id.setting_item_about).performClick();
        AboutActivity about = Host.follow(main, AboutActivity.class);
        Host.screenshot(about, "settings_about");
        // About must show the same version text as the Settings row.
        assertEquals(version, ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.about_item_privacy).performClick();
        WebActivity privacy = Host.follow(about, WebActivity.class);
        assertEquals(app.getString(R.string.about_privacy), ((TextView) privacy.findViewById(R.id.title)).getText().toString());
        assertEquals("file:///android_asset/privacy.htm",
                shadowOf((WebView) privacy.findViewById(R.id.web_webview)).getLastLoadedUrl());

        about.findViewById(R.id.about_item_terms).performClick();
        // Terms is clicked on the same About screen after Privacy, and these checks run on the
        // second WebActivity.
        WebActivity terms = Host.follow(about, WebActivity.class);
        assertEquals(app.getString(R.string.about_terms), ((TextView) terms.findViewById(R.id.title)).getText().toString());
        assertEquals("file:///android_asset/terms.htm",
                shadowOf((WebView) terms.findViewById(R.id.web_webview)).getLastLoadedUrl());
        // Both pages are in the app's assets.
        app.getAssets().open("privacy.htm").close();
        // AssetManager.open throws IOException for a missing file, and the test declares
        // Exception, so a missing page fails it.
        app.getAssets().open("terms.htm").close();
    }

    @Test
    public void feedbackSendsTheTypedTextByEmail() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Host.start();
        openSettings(main).findViewById(R.id.setting_item_feedback).performClick();
        FeedbackActivity feedback = Host.follow(main, FeedbackActivity.class);

        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("The timer could start on the first drop.");
        // The send button must turn the typed text into a mail intent.
        feedback.findViewById(R.id.feedback_send).performClick();

        // ACTION_SENDTO with a mailto: URI addresses the settings_feedback_email address. The
        // typed text must arrive unchanged in EXTRA_TEXT.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + app.getString(R.string.settings_feedback_email)), mail.getData());
        assertEquals("The timer could start on the first drop.", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The feedback screen must finish itself once the mail intent is started.
        assertTrue(feedback.isFinishing());
    }

    /** Rule: an empty (or blank) text is refused with a message and nothing is sent. */
    @Test
    public void feedbackRefusesAnEmptyText() {
        MainActivity main = Host.start();
        openSettings(main).findViewById(R.id.setting_item_feedback).performClick();
        FeedbackActivity feedback = Host.follow(main, FeedbackActivity.class);

        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("   ");
        feedback.findViewById(R.id.feedback_send).performClick();
        Host.idle();

        assertEquals(feedback.getString(R.string.settings_feedback_empty), ShadowToast.getTextOfLatestToast());
        // A null next intent means the tap started no activity at all. isFinishing staying false
        // means the screen stays open so the text can be corrected.
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertFalse(feedback.isFinishing());
    }
}

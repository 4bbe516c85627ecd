/*
 * Tests the CSV export reached from Settings. The export item is hidden while logged out. Once
 * logged in, the export writes the current account's prints newest first and opens a chooser
 * around an ACTION_SEND intent whose stream is a file-provider uri. The CSV is read back through
 * the content resolver and compared in full, CRLF line ends included. A second test covers an
 * account with no prints, and a third calls toCsv directly to check empty cells and quoting.
 */
package co.priveza.brewmaster.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.view.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings > Export writes the account's prints to a CSV file and offers it to a share intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExportTest {

    /**
     * Header row ending in CRLF, like every row; the weight and temperature columns name grams and
     * °C.
     */
    private static final String HEADER =
            "Date,Name,Bean,Bean weight (g),Final weight (g),Total time,Ratio,Grind,Temperature (°C),Notes\r\n";

    /**
     * month is 1-based here and turned into Calendar's 0-based month; clear drops seconds and
     * milliseconds so times are whole minutes in the default time zone.
     */
    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    /**
     * Builds an unsaved print with every exported field set; seconds is the total brew time.
     */
    private static BrewPrint print(String uuid, String userId, Date brewedAt, String name, String bean,
                                   double beanWeight, double finalWeight, long seconds, String grind,
                                   double temp, String note) {
        BrewPrint bp = new BrewPrint();
        bp.setUuid(uuid);
        bp.setUserId(userId);
        bp.setBrewedAt(brewedAt);
        bp.setName(name);
        bp.setBean(bean);
        bp.setBeanWeight(beanWeight);
        bp.setFinalWeight(finalWeight);
        bp.setTotalTime(seconds);
        bp.setGrind(grind);
        bp.setTemp(temp);
        bp.setNote(note);
        return bp;
    }

    /** Logs in as the login screen does: the account server's answer goes to AccountPreference. */
    private static void logIn(String userId) throws Exception {
        new AccountPreference(RuntimeEnvironment.getApplication()).save(
                new JSONObject().put("userid", userId).put("name", "Ann"), AccountPreference.TYPE_EMAIL);
    }

    private static ExportDataActivity openExport(MainActivity main) {
        View page = SettingsPageTest.openSettings(main);
        View item = page.findViewById(R.id.setting_item_export_brew_data);
        // Fails unless the export item is shown, so callers must be logged in first.
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        return Host.follow(main, ExportDataActivity.class);
    }

    @Test
    public void exportsTheSavedPrintsAndOffersTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Host.start();
        // Logged out, the page offers no export.
        assertEquals(View.GONE, SettingsPageTest.openSettings(main)
                .findViewById(R.id.setting_item_export_brew_data).getVisibility());

        logIn("user-1");
        DataProvider data = DataProvider.getInstance();
        // Two prints of user-1 a day apart, and one of user-2 that must be left out.
        data.saveBrewPrint(print("uuid-a", "user-1", date(2024, 3, 1, 8, 30), "Morning V60", "Kenya AA",
                15, 250, 185, "Medium", 92, "Bright, juicy"));
        data.saveBrewPrint(print("uuid-b", "user-1", date(2024, 3, 2, 7, 0), "Chemex", "Ethiopia",
                30, 500, 240, "Coarse", 94.5, "Sweet"));
        data.saveBrewPrint(print("uuid-c", "user-2", date(2024, 3, 3, 9, 0), "Not mine", "Other",
                18, 300, 200, "Fine", 90, ""));
        // The same Settings page now offers export.
        ExportDataActivity export = openExport(main);

        export.findViewById(R.id.export_button).performClick();
        Host.idle();

        // The export starts one activity: a chooser wrapping the send intent.
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://co.priveza.brewmaster.fileprovider/files/brewprints.csv", uri.toString());

        String csv;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The file is taken in with a single read call into a 64 KB buffer.
            byte[] bytes = new byte[64 * 1024];
            int n = in.read(bytes);
            // In the expected text, 250/15 and 500/30 both give the ratio 1:16.7, 185 s shows as
            // 03:05 and 240 s as 04:00, and the note holding a comma is wrapped in quotes.
            csv = new String(bytes, 0, n, StandardCharsets.UTF_8);
        }
        // Newest first, the other account's print left out.
        assertEquals(HEADER
                + "2024/03/02 07:00,Chemex,Ethiopia,30.0,500.0,04:00,1:16.7,Coarse,94.5,Sweet\r\n"
                + "2024/03/01 08:30,Morning V60,Kenya AA,15.0,250.0,03:05,1:16.7,Medium,92.0,\"Bright, juicy\"\r\n",
                csv);
        // The status line reports a count of 2, with the user-2 print not counted.
        assertEquals(export.getString(R.string.settings_export_done, 2),
                ((TextView) export.findViewById(R.id.export_status)).getText().toString());
    }

    @Test
    public void withNoPrintsItSaysSoAndWritesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // user-9 has no prints saved in this test.
        logIn("user-9");
        ExportDataActivity export = openExport(Host.start());

        export.findViewById(R.id.export_button).performClick();
        Host.idle();

        assertEquals(app.getString(R.string.settings_export_none),
                ((TextView) export.findViewById(R.id.export_status)).getText().toString());
        // No file is left in the app's files folder, and no share screen is started.
        assertFalse(new File(app.getFilesDir(), ExportDataActivity.EXPORT_FILE_NAME).exists());
        assertNull(shadowOf(export).getNextStartedActivity());
    }

    /** Rule: missing text, date and numbers give empty cells; quotes and commas are escaped. */
    @Test
    public void aPrintWithMissingFieldsGivesEmptyCells() {
        // Null date, bean, grind and note, and zeros for bean weight, time and temperature; only
        // the final weight has a value.
        BrewPrint bp = print("uuid-x", "user-1", null, "Say \"hi\", again", null, 0, 210.5, 0, null, 0, null);
        String csv = ExportDataActivity.toCsv(Collections.singletonList(bp),
                new SettingPreference(RuntimeEnvironment.getApplication()));
        // Zeros and nulls give empty cells, the ratio cell included. The name holds quotes and a
        // comma, so it is wrapped in quotes with its inner quotes doubled.
        assertEquals(HEADER + ",\"Say \"\"hi\"\", again\",,,210.5,,,,,\r\n", csv);
    }
}

package co.priveza.brewmaster.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.model.entity.SyncData;
import co.priveza.brewmaster.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that logging and saving a brew rest on: totals derived from the 200 ms weights, the
 * 3-second flow list of the full screen, the temperature unit round trip, and the SyncData action chosen on save.
 */
@RunWith(RobolectricTestRunner.class)
public class BrewRulesTest {

    /** Opens the result screen the way CreateBrewPrintActivity does. */
    private static ShowBrewPrintActivity show(ArrayList<Double> weights, int unitType, BrewPrint print) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ShowBrewPrintActivity.goShowBrewPrintWithLogData(caller, weights, new ArrayList<Double>(), unitType, print);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ShowBrewPrintActivity.class, intent).setup().get();
    }

    private static BrewPrint newPrint() {
        BrewPrint print = new BrewPrint();
        print.setUuid(UUID.randomUUID().toString());
        print.setBrewedAt(new Date());
        return print;
    }

    /** 62 samples in ounces, 1 oz per second after a flat start, with a small dip. */
    @Test
    public void totalsFromOunceSamples() throws Exception {
        ArrayList<Double> ounces = new ArrayList<>();
        for (int i = 1; i <= 60; i++) {
            ounces.add(i * 0.2);
        }
        ounces.add(11.5);   // dip: the total stays at the highest
        ounces.add(12.0);
        BrewPrint print = newPrint();
        ShowBrewPrintActivity show = show(ounces, 1, print);
        BrewPrint shown = show.getIntent().getParcelableExtra("extra_brew_print");

        assertEquals(62, shown.getWeightDataList().size());
        assertEquals(Utils.ounceToGram(0.2), shown.getWeightDataList().get(0), 1e-9);
        assertEquals(Utils.ounceToGram(12.0), shown.getFinalWeight(), 1e-9);
        assertEquals(12, shown.getTotalTime());
        assertEquals(Utils.ounceToGram(12.0) / 12, shown.getAvgFlowRate(), 1e-9);
        assertEquals("", shown.getUserId());
        // Weight unit setting 0: shown in grams.
        assertEquals("340.2g", ((TextView) show.findViewById(R.id.show_brew_print_text_total_weight)).getText().toString());
        assertEquals("00:12", ((TextView) show.findViewById(R.id.show_brew_print_text_total_time)).getText().toString());
        assertEquals("28.3g/s", ((TextView) show.findViewById(R.id.show_brew_print_text_avg_flow_rate)).getText().toString());
    }

    /** Entry k is the mean of the flows of seconds 9 + k, 10 + k and 11 + k (1-based seconds). */
    @Test
    public void threeSecondFlowList() {
        List<Double> adjust = new ArrayList<>();
        adjust.add(0.0);
        for (int i = 1; i <= 70; i++) {
            adjust.add(i < 40 ? i * 2.0 : 78 + (i - 39) * 4.0);   // 10 g/s, then 20 g/s
        }
        ArrayList<Double> flows = ShowBrewPrintActivity.getFlowList(adjust);
        assertEquals(14, flows.size());                 // 71 samples: 14 whole seconds
        assertEquals(8.0, flows.get(0), 1e-9);          // index 4 minus index 0
        assertEquals(10.0, flows.get(1), 1e-9);
        ArrayList<Double> speeds = ShowBrewPrintActivity.getSpeed3sList(flows);
        assertEquals(4, speeds.size());                 // seconds 11..14
        assertEquals((flows.get(8) + flows.get(9) + flows.get(10)) / 3, speeds.get(0), 1e-9);
        assertEquals(Arrays.asList(20.0, 20.0, 20.0), flows.subList(11, 14));
        assertEquals(20.0, speeds.get(3), 1e-9);
    }

    /** Shown and entered in °F, stored in °C; a new print is queued CREATE, a stored one MODIFY. */
    @Test
    public void temperatureRoundTripAndSyncAction() throws Exception {
        new SettingPreference(RuntimeEnvironment.getApplication()).setTemperature("°F");
        ArrayList<Double> grams = new ArrayList<>(Arrays.asList(2.0, 4.0, 6.0, 8.0, 10.0));
        BrewPrint print = newPrint();
        ShowBrewPrintActivity show = show(grams, 0, print);
        assertEquals("", ((EditText) show.findViewById(R.id.show_brew_print_edit_temp)).getText().toString());
        ((EditText) show.findViewById(R.id.show_brew_print_edit_temp)).setText("212");
        show.findViewById(R.id.show_brew_print_btn_save).performClick();

        DataProvider data = DataProvider.getInstance();
        BrewPrint saved = data.getBrewPrintByUuid(print.getUuid());
        assertEquals(100.0, saved.getTemp(), 1e-9);
        SyncData created = data.getOldestSyncData();
        assertEquals(SyncData.Action.CREATE, created.getAction());
        data.deleteSyncData(created);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ShowBrewPrintActivity.goShowBrewPrint(home, saved);
        ShowBrewPrintActivity again = Robolectric.buildActivity(ShowBrewPrintActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("212.0", ((EditText) again.findViewById(R.id.show_brew_print_edit_temp)).getText().toString());
        again.findViewById(R.id.show_brew_print_btn_save).performClick();
        assertEquals(100.0, data.getBrewPrintByUuid(print.getUuid()).getTemp(), 1e-9);
        SyncData modified = data.getOldestSyncData();
        assertEquals(SyncData.Action.MODIFY, modified.getAction());
        assertEquals(print.getUuid(), modified.getUuid());
    }
}

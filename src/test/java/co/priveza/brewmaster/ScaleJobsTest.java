package co.priveza.brewmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.host.ScaleStandIn;
import co.priveza.brewmaster.model.PrivezaLeDevice;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.view.MainActivity;
import co.priveza.brewmaster.view.SetteActivity;
import co.priveza.brewmaster.view.fellowekg.KettleListActivity;
import co.priveza.brewmaster.view.settings.ScaleSettingActivity;
import co.priveza.communications.protocol.ver20.ScaleProtocol;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The scale, converter, kettle and Sette jobs, from the app's start, on the scale and kettle stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScaleJobsTest {
    /**
     * Assigned by start(); it stays null in a test until the app has started.
     */
    private ScaleStandIn scale;
    private SettingPreference setting;

    @Before
    public void devices() {
        Host.DEVICES.add(ScaleStandIn::install);
        // A separate SettingPreference on the same application context lets the tests check what
        // the screens saved.
        setting = new SettingPreference(RuntimeEnvironment.getApplication());
    }

    private MainActivity start() {
        MainActivity main = Host.start();
        scale = ScaleStandIn.scale();
        return main;
    }

    /** Lets the main looper's clock run (the scale streams every 200 ms). */
    private static void run(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the activity `from` asked for, keeping its controller so the test can leave it. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // Fails unless the last activity started by `from` is of type cls, then runs that exact
        // intent through the full setup lifecycle and drains the looper.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        Host.idle();
        return c;
    }

    /**
     * Casts to the androidx AlertDialog, so it fails with a ClassCastException if the latest
     * dialog is of another type, such as the ProgressDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Header and footer rows hold no device, so the scale's position is found by type; the result
     * is -1 when no device row is present.
     */
    private static int scaleRow(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof PrivezaLeDevice) return i;
        }
        return -1;
    }

    private static ScaleSettingActivity openScaleSetting(MainActivity main) {
        StartTest.openDrawerItem(main, R.id.drawer_settings);
        main.findViewById(R.id.setting_item_select_scale).performClick();
        return Host.follow(main, ScaleSettingActivity.class);
    }

    /** Settings > select scale > tap the scale. */
    private static ScaleSettingActivity connect(MainActivity main) {
        ScaleSettingActivity s = openScaleSetting(main);
        ListView list = s.findViewById(R.id.scale_setting_list);
        list.performItemClick(null, scaleRow(list), 0);
        Host.idle();
        assertTrue(((Brewmaster) main.getApplication()).getScaleCommunicationService().isConnected());
        return s;
    }

    @Test
    public void findConnectDisconnect() throws Exception {
        MainActivity main = start();
        StartTest.openDrawerItem(main, R.id.drawer_settings);
        main.findViewById(R.id.setting_item_select_scale).performClick();
        ActivityController<ScaleSettingActivity> c = open(main, ScaleSettingActivity.class);
        ScaleSettingActivity s = c.get();
        ListView list = s.findViewById(R.id.scale_setting_list);
        int row = scaleRow(list);
        // Exactly one row lies between the headers and the footers.
        assertEquals(list.getHeaderViewsCount() + 1, list.getCount() - list.getFooterViewsCount());   // the scale, not the kettle
        assertEquals(ScaleStandIn.SCALE_NAME, ((PrivezaLeDevice) list.getItemAtPosition(row)).name);
        View item = list.getAdapter().getView(row, null, list);
        assertEquals(s.getString(R.string.scale_setting_privezaCoffeeScale), text(item, R.id.scale_setting_list_item_title));
        assertEquals("RSSI: -52", text(item, R.id.scale_setting_list_item_subtitle));

        list.performItemClick(null, row, 0);
        // The progress dialog is open while the connection is made and closed once the looper
        // drains.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Host.idle();
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, s.findViewById(R.id.Info_Scale_Connected).getVisibility());
        assertEquals(s.getString(R.string.scale_setting_privezaCoffeeScale), text(s, R.id.Info_Scale_Name));
        assertEquals("87%", text(s, R.id.Info_Battery));
        assertEquals(s.getResources().getStringArray(R.array.scale_setting_autotimer_array)[1], text(s, R.id.Info_Auto_Off_Timer));
        assertEquals(s.getResources().getStringArray(R.array.scale_setting_unit_array)[0], text(s, R.id.Info_Weight_Unit));
        assertEquals(s.getResources().getStringArray(R.array.pearls_setting_upperlimit_array)[0], text(s, R.id.Info_Upper_Limit));
        assertTrue(((Switch) s.findViewById(R.id.Info_Beep_Switch)).isChecked());
        assertEquals("Connected", text(list.getAdapter().getView(row, null, list), R.id.scale_setting_list_item_subtitle));
        Host.screenshot(s, "scale_setting_connected");

        // Destroying the controller stands in for leaving the screen; the new instance must
        // rebuild its details from the live connection.
        c.pause().stop().destroy();     // back, and in again: the connected scale is shown as such
        main.findViewById(R.id.setting_item_select_scale).performClick();
        s = Host.follow(main, ScaleSettingActivity.class);
        list = s.findViewById(R.id.scale_setting_list);
        row = scaleRow(list);
        assertEquals(s.getString(R.string.scale_setting_privezaCoffeeScale), text(s, R.id.Info_Scale_Name));
        assertEquals(s.getResources().getStringArray(R.array.scale_setting_unit_array)[0], text(s, R.id.Info_Weight_Unit));
        assertEquals(s.getResources().getStringArray(R.array.pearls_setting_upperlimit_array)[0], text(s, R.id.Info_Upper_Limit));
        assertEquals("Connected", text(list.getAdapter().getView(row, null, list), R.id.scale_setting_list_item_subtitle));

        // A confirmation dialog appears; its positive button disconnects, and the screen falls
        // back to the scale picker.
        list.performItemClick(null, row, 0);     // the connected scale: asks first
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(((Brewmaster) s.getApplication()).getScaleCommunicationService().isConnected());
        assertEquals(View.VISIBLE, s.findViewById(R.id.Info_Select_Scale).getVisibility());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void changeScaleSettings() {
        MainActivity main = start();
        ScaleSettingActivity s = connect(main);
        String[] autoOff = s.getResources().getStringArray(R.array.scale_setting_autotimer_array);
        String[] capacity = s.getResources().getStringArray(R.array.pearls_setting_upperlimit_array);
        String[] unit = s.getResources().getStringArray(R.array.scale_setting_unit_array);

        s.findViewById(R.id.Info_Scale_Name_Container).performClick();
        // With an empty name field, the positive button leaves the shown name unchanged.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();     // empty: ignored
        Host.idle();
        assertEquals(s.getString(R.string.scale_setting_privezaCoffeeScale), text(s, R.id.Info_Scale_Name));
        s.findViewById(R.id.Info_Scale_Name_Container).performClick();
        ((EditText) dialog().findViewById(R.id.change_scale_name_edit_text)).setText("Kitchen");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Kitchen", text(s, R.id.Info_Scale_Name));
        // The new name is kept per scale under the scale's address, not only in the view.
        assertEquals("Kitchen", setting.getScaleName(ScaleStandIn.SCALE_ADDRESS));

        s.findViewById(R.id.Info_Auto_Off_Timer_Container).performClick();
        dialog().getListView().performItemClick(null, 2, 2);
        Host.idle();
        assertEquals(2, scale.autoOff);
        assertEquals(autoOff[2], text(s, R.id.Info_Auto_Off_Timer));

        s.findViewById(R.id.Info_Upper_Limit_Container).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        Host.idle();
        assertEquals(1, scale.capacity);
        assertEquals(capacity[1], text(s, R.id.Info_Upper_Limit));

        s.findViewById(R.id.Info_Weight_Unit_Container).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        Host.idle();
        assertEquals(1, scale.unit);
        assertEquals(unit[1], text(s, R.id.Info_Weight_Unit));

        Switch beep = s.findViewById(R.id.Info_Beep_Switch);
        long t = SystemClock.uptimeMillis();
        beep.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        beep.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        run(1300);
        assertFalse(beep.isChecked());
        assertEquals(1, scale.beep);    // OFF
    }

    @Test
    public void scalePage() {
        // Voice is enabled before the app starts so that the scale page creates a speech engine.
        setting.setVoice(true);
        MainActivity main = start();
        StartTest.openDrawerItem(main, R.id.drawer_scale);

        // No scale: tare says so, and start/pause/reset run the local timer.
        main.findViewById(R.id.p1_button_tare).performClick();
        assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.p1_button_start).performClick();
        // Steps task by task rather than idling, since a task that re-posts itself at once would
        // keep the queue from emptying; the bound of 20 stops the loop from spinning if the text
        // never changes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        for (int i = 0; i < 20 && !"00:02".equals(text(main, R.id.p1_timer_text)); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();   // the local timer re-posts itself at once
        }
        assertEquals("00:02", text(main, R.id.p1_timer_text));
        main.findViewById(R.id.p1_button_start).performClick();   // pause
        main.findViewById(R.id.p1_button_reset).performClick();
        Host.idle();
        assertEquals("00:00", text(main, R.id.p1_timer_text));

        connect(main);
        StartTest.openDrawerItem(main, R.id.drawer_scale);
        // The drawable level is 18.2 × 10 = 182, allowing a delta of 1.
        scale.put(18.2);
        run(200);
        assertEquals("18.2", text(main, R.id.p1_weight_text));
        assertEquals("g", text(main, R.id.failed));
        assertEquals(182, ((ImageView) main.findViewById(R.id.p1_coffee_v60)).getDrawable().getLevel(), 1);
        main.findViewById(R.id.p1_button_tare).performClick();
        Host.idle();
        assertEquals("0.0", text(main, R.id.p1_weight_text));

        scale.unit = 1;           // the unit button on the scale
        // After the tare at 18.2 g the net weight is 28.2 − 18.2 = 10.0 g, which is 0.3527 oz and
        // is shown as "0.353"; run(2000) also leaves time for that value to be spoken.
        scale.put(28.2);
        run(2000);
        assertEquals("0.353", text(main, R.id.p1_weight_text));
        assertEquals("oz", text(main, R.id.failed));
        assertEquals("0.353", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Connected: start runs the scale's timer, which the page polls every 500 ms.
        main.findViewById(R.id.p1_button_start).performClick();
        Host.idle();
        assertTrue(scale.isTimerRunning());
        // run(3000) moves the scale's own clock forward 3 s, while the loop below gives the
        // real-time poll up to 5 s to show it.
        run(3000);
        // The poll is a java.util.Timer, which runs in real time.
        for (int i = 0; i < 50 && !"00:03".equals(text(main, R.id.p1_timer_text)); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            Host.idle();
        }
        assertEquals("00:03", text(main, R.id.p1_timer_text));

        // Pausing from the scale's key, rather than the screen's button, must still return the
        // button to its start image.
        scale.press(ScaleProtocol.ESCALE_KEY_EVENT.e_keyevent_timepause);
        Host.idle();
        assertFalse(scale.isTimerRunning());
        assertEquals(main.getDrawable(R.drawable.brewprint_button_start).getConstantState(),
                main.findViewById(R.id.p1_button_start).getBackground().getConstantState());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);   // swiped to Clever
        // Even on another pager page, the start button resumes the timer the scale's key paused
        // rather than treating it as stopped.
        main.findViewById(R.id.p1_button_start).performClick();   // the machine knows the key paused it
        Host.idle();
        assertTrue(scale.isTimerRunning());
        // Kept before leaving the page so that its shutdown can be checked afterwards.
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        StartTest.openDrawerItem(main, R.id.drawer_home);
        assertTrue(shadowOf(voice).isShutdown());   // the page's speech engine goes with its view
        StartTest.openDrawerItem(main, R.id.drawer_scale);
        // The pager's position survives leaving and reopening the scale page.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        scale.press(ScaleProtocol.ESCALE_KEY_EVENT.e_keyevent_timepause);
        Host.idle();
        main.findViewById(R.id.p1_button_reset).performClick();   // paused: reset stops the scale's timer
        Host.idle();
        assertFalse(scale.isTimerRunning());
        assertEquals(0, scale.tenths());
        assertEquals("00:00", text(main, R.id.p1_timer_text));
    }

    @Test
    public void converter() {
        MainActivity main = start();
        connect(main);
        StartTest.openDrawerItem(main, R.id.drawer_converter);
        // 15 g copied into the bean field gives 225.0 g of water, 15 × 15, at the screen's
        // starting ratio of 15.
        scale.put(15);
        run(200);
        assertEquals("15.0", text(main, R.id.converter_weight));
        main.findViewById(R.id.p7_converter_confirm).performClick();     // bean has the focus
        assertEquals("15.0", text(main, R.id.editBean));
        assertEquals("225.0", text(main, R.id.p7_converter_text_weight));

        // Switching the unit also switches the scale to unit 1, and both fields are converted: 15
        // g is 0.529 oz and 225 g is 7.937 oz.
        main.findViewById(R.id.converter_water_unit).performClick();
        Host.idle();
        assertEquals(1, scale.unit);
        assertEquals("0.529", text(main, R.id.editBean));
        assertEquals("7.937", text(main, R.id.p7_converter_text_weight));
        main.findViewById(R.id.p7_converter_tare).performClick();
        Host.idle();
        assertEquals("0.000", text(main, R.id.converter_weight));

        EditText bean = main.findViewById(R.id.editBean);
        // An empty bean field yields 0.000 of water rather than an error.
        bean.setText("");
        bean.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("0.000", text(main, R.id.p7_converter_text_weight));
        // 100000 is over the ounce limit, so a toast appears and the field is clamped to
        // 99999.000.
        bean.setText("100000");
        bean.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(main.getString(R.string.over_ounce_weight), ShadowToast.getTextOfLatestToast());
        assertEquals("99999.000", text(main, R.id.editBean));

        EditText ratio = main.findViewById(R.id.fragment_converter_ratio);
        // The ratio is kept across leaving and returning to the converter and shown as "16.0".
        ratio.setText("16");
        ratio.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle();
        StartTest.openDrawerItem(main, R.id.drawer_home);
        StartTest.openDrawerItem(main, R.id.drawer_converter);
        assertEquals("16.0", text(main, R.id.fragment_converter_ratio));
        run(200);
        main.findViewById(R.id.converter_rl_water).performClick();      // and back: water / ratio
        EditText water = main.findViewById(R.id.p7_converter_text_weight);
        // In water-first mode 16 of water at ratio 16 gives 16 / 16 = 1.000 of bean.
        water.setText("16");
        water.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("1.000", text(main, R.id.editBean));

        // The unit changes while the field is empty: the value entered next is in the new unit.
        water.setText("");
        main.findViewById(R.id.converter_water_unit).performClick();
        Host.idle();
        // With the unit toggled back to grams while the field was empty, 160 / 16 gives "10.0"
        // with grams' single decimal.
        water.setText("160");
        water.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("10.0", text(main, R.id.editBean));
    }

    @Test
    public void defaultKettle() {
        MainActivity main = start();
        connect(main);
        StartTest.openDrawerItem(main, R.id.drawer_settings);
        main.findViewById(R.id.setting_item_select_kettle).performClick();
        ActivityController<KettleListActivity> c = open(main, KettleListActivity.class);
        // Opening the kettle list alone puts the scale into mode 2, and the list shows just the
        // one kettle.
        assertEquals(2, scale.mode);     // FELLOW
        ListView list = c.get().findViewById(R.id.listview);
        assertEquals(1, list.getCount());
        assertEquals(ScaleStandIn.KETTLE_NAME, ((PrivezaLeDevice) list.getItemAtPosition(0)).name);

        list.performItemClick(null, 0, 0);
        // Tapping an unticked kettle saves its name as the default; tapping the ticked one again
        // clears it to null.
        assertEquals(ScaleStandIn.KETTLE_NAME, setting.getDefaultKettle());
        c.pause().stop().destroy();      // the tick is kept when the list is opened again
        main.findViewById(R.id.setting_item_select_kettle).performClick();
        c = open(main, KettleListActivity.class);
        list = c.get().findViewById(R.id.listview);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list)
                .findViewById(R.id.kettle_setting_list_item_check).getVisibility());
        list.performItemClick(null, 0, 0);
        assertNull(setting.getDefaultKettle());

        // Pausing the kettle list returns the scale to mode 0.
        c.pause();
        Host.idle();
        assertEquals(0, scale.mode);     // NORMAL

        // Without location access the app asks first; granted, the kettle list opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.findViewById(R.id.setting_item_select_kettle).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(KettleListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sette() {
        MainActivity main = start();
        connect(main);
        StartTest.openDrawerItem(main, R.id.drawer_sette);
        ActivityController<SetteActivity> c = open(main, SetteActivity.class);
        SetteActivity sette = c.get();
        // Opening Sette puts the scale into mode 1.
        assertEquals(1, scale.mode);     // SETTE
        scale.put(20);
        run(200);
        assertEquals("20.0", text(sette, R.id.weight_text));
        scale.unit = 1;
        run(200);
        assertEquals("0.705", text(sette, R.id.weight_text));
        assertEquals("oz", text(sette, R.id.unit));
        sette.findViewById(R.id.copy).performClick();
        // The copied weight is stored in grams: 0.705 oz × 28.3495 ≈ 19.99, hence the 0.01
        // tolerance.
        assertEquals(19.99, setting.getLastRememberedWeight(), 0.01);

        // Pausing Sette returns the scale to mode 0.
        c.pause();
        Host.idle();
        assertEquals(0, scale.mode);     // NORMAL
    }
}

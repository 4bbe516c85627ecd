package co.priveza.brewmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.host.ScaleStandIn;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.PrivezaLeDevice;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.model.entity.SyncData;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.view.CreateBrewPrintActivity;
import co.priveza.brewmaster.view.MainActivity;
import co.priveza.brewmaster.view.ReplicateMasterprintActivity;
import co.priveza.brewmaster.view.ShowBrewPrintActivity;
import co.priveza.brewmaster.view.ShowBrewPrintFullScreenActivity;
import co.priveza.brewmaster.view.settings.ScaleSettingActivity;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Log a brew, review and save it, replicate a stored print: from the app's start, on the
 * stand-in scale, which pours a list of grams at 200 ms steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrewJobsTest {

    @Before
    public void devices() {
        Host.DEVICES.add(ScaleStandIn::install);
    }

    /** 3 g every 200 ms (15 g/s) up to `to` grams. */
    private static double[] ramp(int to) {
        double[] grams = new double[to / 3];
        for (int i = 0; i < grams.length; i++) {
            grams[i] = 3 * (i + 1);
        }
        return grams;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The app's start, Settings > select scale > tap the scale, back to Home. */
    private static MainActivity startConnected() {
        MainActivity main = Host.start();
        StartTest.openDrawerItem(main, R.id.drawer_settings);
        main.findViewById(R.id.setting_item_select_scale).performClick();
        ScaleSettingActivity s = Host.follow(main, ScaleSettingActivity.class);
        ListView list = s.findViewById(R.id.scale_setting_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof PrivezaLeDevice) {
                list.performItemClick(null, i, 0);
            }
        }
        Host.idle();
        assertTrue(((Brewmaster) main.getApplication()).getScaleCommunicationService().isConnected());
        StartTest.openDrawerItem(main, R.id.drawer_home);
        return main;
    }

    /** The scale's 200 ms steps that the screen has sampled. */
    private static int sampledSteps;

    /** Whether the screen's sampler has handed its sample to the main looper. */
    private static boolean samplePosted() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (m.getCallback() != null && m.getCallback().getClass().getName().contains("BrewingDataUpdateTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Taps Start or Resume. The screen's 200 ms sampler is a java.util.Timer, which runs in real
     * time: once it has taken its first sample the host stops it and from then on runs its task
     * once a step, so each 200 ms value of the scale is sampled exactly once.
     */
    private static void startSampling(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        for (int i = 0; i < 400 && !samplePosted(); i++) {
            Thread.sleep(5);
        }
        ((Timer) ReflectionHelpers.getField(screen, "mBrewingTimer")).cancel();
        Host.idle();
        sampledSteps = ScaleStandIn.scale().weightsSent;
    }

    /**
     * One 200 ms step: the scale shows its next value, then the screen takes its sample. The
     * looper runs until the scale's next step, as drawing moves its clock too.
     */
    private static void step(Activity screen) throws Exception {
        while (ScaleStandIn.scale().weightsSent == sampledSteps) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        sampledSteps = ScaleStandIn.scale().weightsSent;
        Host.idle();
        Constructor<?> task = Class.forName(screen.getClass().getName() + "$BrewingDataUpdateTask")
                .getDeclaredConstructor(screen.getClass());
        task.setAccessible(true);
        ((TimerTask) task.newInstance(screen)).run();
        Host.idle();
    }

    private static void pour(Activity screen, double[] grams, int from, int to) throws Exception {
        ScaleStandIn.scale().pour(Arrays.copyOfRange(grams, from, to));
        for (int i = from; i < to; i++) {
            step(screen);
        }
    }

    /** What the OS does to a screen covered by another one, and when it shows again. */
    private static ActivityController<?> controller(Activity a) {
        ShadowActivity shadow = shadowOf(a);
        return ReflectionHelpers.getField(shadow, "controller");
    }

    /** Home > Log a brew > Start, pour with a pause in the middle, Done: the result screen. */
    private static ShowBrewPrintActivity logBrew(MainActivity main, double[] grams) throws Exception {
        RecyclerView list = main.findViewById(R.id.home_list);
        list.getChildAt(list.getChildCount() - 1).performClick();
        CreateBrewPrintActivity create = Host.follow(main, CreateBrewPrintActivity.class);
        controller(main).pause().stop();

        startSampling(create, R.id.create_brew_print_btn_control);
        int half = grams.length / 2;
        pour(create, grams, 0, half);
        // 3 g a step is 15 g/s.
        assertEquals("15.0g/s", text(create, R.id.create_brew_print_text_flow_rate));
        create.findViewById(R.id.create_brew_print_btn_control).performClick();   // Pause
        assertEquals(create.getString(R.string.create_brew_print_resume),
                text(create, R.id.create_brew_print_btn_control));
        Host.idle();
        startSampling(create, R.id.create_brew_print_btn_control);   // Resume
        pour(create, grams, half, grams.length);
        step(create);
        String clock = text(create, R.id.create_brew_print_text_time);
        assertCaptions(create, R.id.create_brew_print_graph_flow_rate_unit, R.id.create_brew_print_graph_weight_unit);
        Host.screenshot(create, "brew_live");
        create.findViewById(R.id.create_brew_print_btn_done).performClick();
        Host.idle();
        ShowBrewPrintActivity show = Host.follow(create, ShowBrewPrintActivity.class);
        // The live clock counts 200 ms per recorded sample, as the result's total time does.
        assertEquals(clock, text(show, R.id.show_brew_print_text_total_time));
        return show;
    }

    /** The flow caption stands over the left axis (the flow bars), the weight one over the right. */
    private static void assertCaptions(Activity screen, int flowCaption, int weightCaption) {
        assertEquals("(g/s)", text(screen, flowCaption));
        assertTrue(screen.findViewById(flowCaption).getRight() <= screen.findViewById(weightCaption).getLeft());
    }

    private static boolean isRed(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.RED;
    }

    /** The flow bars: the first series of the screen's graph. */
    private static List<Double> bars(Activity a) {
        List<Double> bars = new ArrayList<>();
        GraphView graph = a.findViewById(R.id.show_brew_print_graph);
        for (Iterator<?> it = graph.getSeries().get(0).getValues(0, 1e9); it.hasNext(); ) {
            bars.add(((DataPointInterface) it.next()).getY());
        }
        return bars;
    }

    private static BrewPrint printOf(ShowBrewPrintActivity show) {
        return show.getIntent().getParcelableExtra("extra_brew_print");
    }

    /**
     * The result shows the totals of the pour, recorded as 200 ms samples in grams, each
     * reading once. A 0.5 g drip first puts all 5 samples of the start window into the recording.
     */
    @Test
    public void logABrew() throws Exception {
        MainActivity main = startConnected();
        double[] grams = new double[108];
        Arrays.fill(grams, 0.5);
        System.arraycopy(ramp(300), 0, grams, 8, 100);
        ShowBrewPrintActivity show = logBrew(main, grams);

        // The window's 4 drips from the 7th reading on, the rest of the first half, the reading
        // taken at Resume, the second half and the step after it.
        List<Double> expected = new ArrayList<>();
        for (int i = 6; i < 108; i++) {
            expected.add(grams[i]);
            if (i == 53 || i == 107) {
                expected.add(grams[i]);
            }
        }
        BrewPrint print = printOf(show);
        assertEquals(expected, print.getWeightDataList());
        assertEquals(300.0, print.getFinalWeight(), 0);
        assertEquals(104 / 5, print.getTotalTime());
        assertEquals("", print.getUserId());
        // No location fix: the print has none.
        assertEquals(0, print.getLatitude(), 0);
        assertEquals(0, print.getLongitude(), 0);

        assertEquals("300.0g", text(show, R.id.show_brew_print_text_total_weight));
        assertEquals("00:20", text(show, R.id.show_brew_print_text_total_time));
        assertEquals("15.0g/s", text(show, R.id.show_brew_print_text_avg_flow_rate));
        Host.screenshot(show, "brew_result");
    }

    /**
     * Details edited in °F with a photo are saved with a CREATE entry; Home lists the print
     * first; reopened it shows them, saves with MODIFY and opens full screen.
     */
    @Test
    public void reviewAndSave() throws Exception {
        SettingPreference setting = new SettingPreference(RuntimeEnvironment.getApplication());
        setting.setTemperature("°F");
        setting.setRememberNotes(true);
        BrewPrint last = new BrewPrint();
        last.setUuid(UUID.randomUUID().toString());
        last.setUserId("");
        last.setNote("Bloom 30 s");
        last.setBrewedAt(new Date(1000000L));
        DataProvider.getInstance().saveBrewPrint(last);

        MainActivity main = startConnected();
        ShowBrewPrintActivity show = logBrew(main, ramp(180));
        assertEquals("Bloom 30 s", text(show, R.id.show_brew_print_edit_note));

        ((EditText) show.findViewById(R.id.show_brew_print_edit_name)).setText("Morning");
        ((EditText) show.findViewById(R.id.show_brew_print_edit_bean)).setText("Guji");
        ((EditText) show.findViewById(R.id.show_brew_print_edit_bean_weight)).setText("12");
        assertEquals("1:15.0", text(show, R.id.show_brew_print_text_ratio));
        ((EditText) show.findViewById(R.id.show_brew_print_edit_temp)).setText("200");
        ((EditText) show.findViewById(R.id.show_brew_print_edit_grind)).setText("Medium");
        ((EditText) show.findViewById(R.id.show_brew_print_edit_dripper)).setText("Cone");
        ((EditText) show.findViewById(R.id.show_brew_print_edit_pot)).setText("Carafe");
        ((RatingBar) show.findViewById(R.id.show_brew_print_rating_taste)).setRating(4);
        GridLayout flavors = show.findViewById(R.id.show_brew_print_flavors);
        flavors.getChildAt(1).performClick();   // berry
        flavors.getChildAt(15).performClick();  // floral

        // Add photo > album: the picker hands back an image.
        show.findViewById(R.id.show_brew_print_btn_add_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.icon_choose_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(show).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(show.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(show).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String uuid = printOf(show).getUuid();
        show.findViewById(R.id.show_brew_print_btn_save).performClick();
        Host.idle();
        assertTrue(show.isFinishing());
        Intent home = shadowOf(show).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        BrewPrint saved = DataProvider.getInstance().getBrewPrintByUuid(uuid);
        assertEquals("Morning", saved.getName());
        assertEquals("Guji", saved.getBean());
        assertEquals(12.0, saved.getBeanWeight(), 0);
        assertEquals(93.33, saved.getTemp(), 0.01);
        assertEquals(4, saved.getTasty());
        assertEquals(Arrays.asList("berry", "floral"), saved.getFlavorNoteList());
        assertEquals("Bloom 30 s", saved.getNote());
        assertEquals(1, saved.getPhotoNameList().size());
        assertEquals(picked.length(), PictureHelper.getBrewPhotoFile(show, saved.getPhotoNameList().get(0)).length());
        SyncData created = DataProvider.getInstance().getOldestSyncData();
        assertEquals(SyncData.Action.CREATE, created.getAction());
        assertEquals(uuid, created.getUuid());
        assertEquals("BrewPrint", created.getCategory());
        File snapshot = PictureHelper.getBrewPrintSnapshotPath(show, uuid);
        for (int i = 0; i < 200 && snapshot.length() == 0; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(snapshot.length() > 0);
        // The curve's segments are 4 px wide from x = 0: the last one ends at 4 px a segment,
        // counting the 15 flat samples added at the end.
        Bitmap curve = BitmapFactory.decodeFile(snapshot.getPath());
        int right = 0;
        for (int x = 0; x < curve.getWidth(); x++) {
            for (int y = 0; y < curve.getHeight(); y++) {
                if (Color.alpha(curve.getPixel(x, y)) != 0) {
                    right = x;
                }
            }
        }
        int segments = (printOf(show).getWeightDataList().size() + 15 - 1) / 5;
        assertTrue(right + " of " + segments, right >= segments * 4 - 1);

        // Back on Home: the new print comes first.
        controller(main).restart().resume();
        Host.idle();
        RecyclerView list = main.findViewById(R.id.home_list);
        assertEquals("Morning", ((TextView) list.getChildAt(0).findViewById(R.id.home_brew_print_title)).getText().toString());
        // Its row shows the first photo (red) as the thumbnail.
        ImageView thumb = list.getChildAt(0).findViewById(R.id.home_brew_print_photo);
        for (int i = 0; i < 300 && !isRed(thumb); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(String.valueOf(thumb.getDrawable()), isRed(thumb));
        Host.screenshot(main, "home_thumbnail");

        // Reopen: the saved details, temperature back in °F; Save again queues MODIFY.
        list.getChildAt(0).findViewById(R.id.brewprint_data).performClick();
        ShowBrewPrintActivity again = Host.follow(main, ShowBrewPrintActivity.class);
        assertEquals("Guji", text(again, R.id.show_brew_print_edit_bean));
        assertEquals("200.0", text(again, R.id.show_brew_print_edit_temp));
        assertEquals("°F", text(again, R.id.show_brew_print_text_temp_unit));
        assertTrue(((CheckBox) ((GridLayout) again.findViewById(R.id.show_brew_print_flavors)).getChildAt(1)).isChecked());
        assertEquals(4, (int) ((RatingBar) again.findViewById(R.id.show_brew_print_rating_taste)).getRating());
        assertEquals("12.0", text(again, R.id.show_brew_print_edit_bean_weight));
        assertEquals("1:15.0", text(again, R.id.show_brew_print_text_ratio));
        assertEquals("Medium", text(again, R.id.show_brew_print_edit_grind));
        assertEquals("Cone", text(again, R.id.show_brew_print_edit_dripper));
        assertEquals("Carafe", text(again, R.id.show_brew_print_edit_pot));
        assertEquals("Bloom 30 s", text(again, R.id.show_brew_print_edit_note));
        // The Add button, then the saved photo.
        assertTrue(((ViewGroup) again.findViewById(R.id.show_brew_print_photos)).getChildAt(1) instanceof ImageView);

        // Full screen: the same totals and the same one-second flow bars as the result screen.
        again.findViewById(R.id.show_brew_print_btn_full_screen).performClick();
        ShowBrewPrintFullScreenActivity full = Host.follow(again, ShowBrewPrintFullScreenActivity.class);
        assertEquals(text(again, R.id.show_brew_print_text_total_weight), text(full, R.id.show_brew_print_text_total_weight));
        assertEquals(printOf(again).getTotalTime(), bars(again).size());
        assertEquals(bars(again), bars(full));
        assertCaptions(full, R.id.show_brew_print_graph_flow_rate_unit, R.id.show_brew_print_graph_weight_unit);
        Host.screenshot(full, "brew_full_screen");

        again.findViewById(R.id.show_brew_print_btn_save).performClick();
        Host.idle();
        DataProvider.getInstance().deleteSyncData(created);
        assertEquals(SyncData.Action.MODIFY, DataProvider.getInstance().getOldestSyncData().getAction());
        assertEquals(93.33, DataProvider.getInstance().getBrewPrintByUuid(uuid).getTemp(), 0.01);
    }

    /** The stored print replicated on the scale is scored and goes on to the result screen. */
    @Test
    public void replicateAndScore() throws Exception {
        List<Double> grams = new ArrayList<>();
        for (double g : ramp(300)) {
            grams.add(g);
        }
        BrewPrint master = new BrewPrint();
        master.setUuid(UUID.randomUUID().toString());
        master.setUserId("");
        master.setName("Master");
        master.setBean("Guji");
        master.setBeanWeight(20);
        master.setTemp(93);
        master.setBrewedAt(new Date());
        master.setWeightDataList(grams);
        DataProvider.getInstance().saveBrewPrint(master);

        MainActivity main = startConnected();
        ReplicateMasterprintActivity.goReplicateMasterprint(main, DataProvider.getInstance().getBrewPrintByUuid(master.getUuid()));
        ReplicateMasterprintActivity rep = Host.follow(main, ReplicateMasterprintActivity.class);
        assertEquals("Guji", text(rep, R.id.bean_name));

        startSampling(rep, R.id.replicate_btn_control);
        double[] pour = ramp(300);
        pour(rep, pour, 0, pour.length);
        step(rep);
        rep.findViewById(R.id.replicate_btn_done).performClick();
        Host.idle();
        String score = text(rep, R.id.replicate_text_score);
        assertTrue(score, score.endsWith("%(A)"));

        rep.findViewById(R.id.replicate_btn_control).performClick();   // Next
        ShowBrewPrintActivity show = Host.follow(rep, ShowBrewPrintActivity.class);
        BrewPrint replica = printOf(show);
        // The 0 at Start, each reading once from detection on, and the step after the pour.
        List<Double> expected = new ArrayList<>(grams);
        expected.add(0, 0.0);
        expected.add(300.0);
        assertEquals(expected, replica.getWeightDataList());
        assertEquals(score, replica.getGrade(replica.getGhostGrade()));
        assertEquals(300.0, replica.getFinalWeight(), 0);
        assertEquals("Master", text(show, R.id.show_brew_print_edit_name));
        assertFalse(replica.getUuid().equals(master.getUuid()));
        assertEquals(0, replica.getLatitude(), 0);
        assertEquals(0, replica.getLongitude(), 0);

        // With Show score off the score area is hidden.
        new SettingPreference(main).setShowScore(false);
        ReplicateMasterprintActivity.goReplicateMasterprint(main, DataProvider.getInstance().getBrewPrintByUuid(master.getUuid()));
        rep = Host.follow(main, ReplicateMasterprintActivity.class);
        assertEquals(View.INVISIBLE, rep.findViewById(R.id.replicate_score_container).getVisibility());
    }

    /** A cancelled Timer refuses new tasks. */
    private static void assertCancelled(Timer sampler) {
        try {
            sampler.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            throw new AssertionError("the sampler still runs");
        } catch (IllegalStateException cancelled) {
            // expected
        }
    }

    /** Leaving a brew that is logging, on either brew screen, ends its 200 ms sampler. */
    @Test
    public void leavingABrewStopsItsSampler() throws Exception {
        BrewPrint master = new BrewPrint();
        master.setUuid(UUID.randomUUID().toString());
        master.setUserId("");
        master.setBrewedAt(new Date());
        master.setWeightDataList(Arrays.asList(3.0, 6.0, 9.0));
        DataProvider.getInstance().saveBrewPrint(master);
        MainActivity main = startConnected();

        RecyclerView list = main.findViewById(R.id.home_list);
        list.getChildAt(list.getChildCount() - 1).performClick();
        CreateBrewPrintActivity create = Host.follow(main, CreateBrewPrintActivity.class);
        create.findViewById(R.id.create_brew_print_btn_control).performClick();
        Timer sampler = ReflectionHelpers.getField(create, "mBrewingTimer");
        create.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(create.isFinishing());
        controller(create).pause().stop().destroy();
        assertCancelled(sampler);

        ReplicateMasterprintActivity.goReplicateMasterprint(main, DataProvider.getInstance().getBrewPrintByUuid(master.getUuid()));
        ReplicateMasterprintActivity rep = Host.follow(main, ReplicateMasterprintActivity.class);
        rep.findViewById(R.id.replicate_btn_control).performClick();
        sampler = ReflectionHelpers.getField(rep, "mBrewingTimer");
        rep.onBackPressed();
        assertTrue(rep.isFinishing());
        controller(rep).pause().stop().destroy();
        assertCancelled(sampler);
    }
}

/*
 * Runs a replicate brew against a stored master brew print: it plots the master's weight curve,
 * records live scale weights on the same time axis, and hands the result on for display and
 * scoring. onCreate reads the master print from the intent, converts its weights to the chosen
 * unit, draws them, and prepares a new BrewPrint for the replicate. Scale readings arrive as
 * WeightEvents on the main thread and are only stored there. A Timer task samples the latest
 * reading each interval on the UI thread, waits for a sustained rise, then appends to the live
 * list and graph. The control button cycles start, pause and resume until Done stops sampling and
 * scores the run; the next press opens the result screen with the last location fix stamped on the
 * replicate.
 */
package co.priveza.brewmaster.view;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.Weight;
import co.priveza.brewmaster.model.WeightEvent;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.utils.ApplicationUtils;
import co.priveza.brewmaster.utils.Logger;
import co.priveza.brewmaster.utils.Utils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Sampling state (clock, live list, window, flags) lives in fields shared by the click handlers
 * and the timer task; because the task body runs through runOnUiThread, all of it is read and
 * written on the main thread.
 */
public class ReplicateMasterprintActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_replicate_materprint;
    }

    /**
     * Intent key under which goReplicateMasterprint stores the master BrewPrint and onCreate reads
     * it back.
     */
    private static final String EXTRA_BREW_PRINT = "extra_brew_print";

    private GraphView mGraph;
    private Button mBtnControl;

    private TextView mTextLiveTime;
    private TextView mTextMasterTime;
    private TextView mTextLiveWeight;
    private TextView mTextMasterWeight;
    private TextView mTextUnitWeight;


    private Button mBtnDone;

    private TextView mTextViewBean;
    private TextView mTextViewCoffee;
    private TextView mTextViewRatio;
    private TextView mTextViewTemp;
    private TextView mTextViewDripper;
    private TextView mTextViewPot;

    private Timer mBrewingTimer;
    /**
     * Position on the live clock in milliseconds. It starts at zero, gains one sample interval at
     * the first Start and one per plotted sample, and keeps its value across pause and resume.
     */
    private long mElapsedTimeInMillis = 0L;

    private AccountPreference mAccount;
    private BrewPrint mMasterPrint;
    private BrewPrint mMyPrint;

    /**
     * Master weights in the display unit, filled in onCreate; scoring uses this list and addGraph
     * derives the plotted curve from it.
     */
    private ArrayList<Double> mListWeight = new ArrayList<>();
    /**
     * Plot-ready copy of mListWeight from BrewprintGraphHelper.recalculateWeightArray; its length
     * sets the x-axis span and the per-series point limit.
     */
    private ArrayList<Double> mListAdjustWeight = new ArrayList<>();

    /**
     * Every recorded live sample, starting with the 0.0 added at the first Start; passed to
     * scoring and to ShowBrewPrintActivity.
     */
    private ArrayList<Double> mListLiveWeight = new ArrayList<>();

    /**
     * Sliding window of the last five readings used to detect when pouring begins. It is refilled
     * with zeros at the first Start and set to null once a rise is found, which turns detection
     * off for the rest of the brew.
     */
    private ArrayList<Double> mListDataWindow = new ArrayList<>();
    /**
     * When true, the water curve plots the highest weight seen so far instead of each reading, so
     * the curve never dips.
     */
    private boolean mKeepHighestWeight;
    /**
     * True while the timer is sampling; the control button reads it to choose between pausing and
     * starting or resuming.
     */
    private AtomicBoolean mIsLogging = new AtomicBoolean(false);
    /**
     * Set by Done; from then on the control button opens the result screen instead of sampling.
     */
    private boolean mIsDone = false;
    /**
     * Stays false until the window detects a rise; before that, ticks only feed the window and
     * nothing is recorded or shown.
     */
    private boolean mIsRecording = false;
    /**
     * Unit code read from settings and then replaced by the unit of each scale event; 1 selects
     * ounces for labels and master conversion, other values grams.
     */
    private int mUnitType;
    /**
     * Running peak of live weights, used only when mKeepHighestWeight is set.
     */
    private double mMaxWeight;
    /**
     * Latest reading from the event subscriber, read by every tick; null until the first event
     * arrives.
     */
    private Weight mCurrentWeight;

    /**
     * Master curve; added to the graph before mSeriesWater, so the live curve draws on top of it.
     */
    private LineGraphSeries<DataPoint> mSeriesMaster;
    private LineGraphSeries<DataPoint> mSeriesWater;

    /**
     * Decides whether calculateScore writes the grade on screen; the grade is computed either way.
     */
    private boolean mShowScore = false;


    /**
     * Entry point for this screen; onCreate reads the master print back from the extra set here
     * and fills its fields from it.
     */
    public static final void goReplicateMasterprint(Activity activity, BrewPrint brewPrint) {
        Intent intent = new Intent(activity, ReplicateMasterprintActivity.class);
        intent.putExtra(EXTRA_BREW_PRINT, brewPrint);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingPreference setting;

        // Keeps the display awake while the user pours without touching the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mAccount = new AccountPreference(this);
        setting = new SettingPreference(this);
        mUnitType = setting.getWeightUnit();
        // Unit and display options are read once here; mUnitType can still change later with scale
        // events.
        mKeepHighestWeight = setting.getKeepHighestWeight();
        mShowScore = setting.getShowScore();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.replicate_title);

        mTextLiveTime = (TextView) findViewById(R.id.replicate_text_live_time);
        mTextLiveWeight = (TextView) findViewById(R.id.replicate_text_live_weight);
        mTextMasterTime = (TextView) findViewById(R.id.replicate_text_master_time);
        mTextMasterWeight = (TextView) findViewById(R.id.replicate_text_master_weight);
        mTextUnitWeight = (TextView) findViewById(R.id.replicate_unit_weight);

        mBtnControl = (Button) findViewById(R.id.replicate_btn_control);
        mBtnControl.setOnClickListener(this);
        mBtnDone = (Button) findViewById(R.id.replicate_btn_done);
        mBtnDone.setOnClickListener(this);

        mGraph = (GraphView) findViewById(R.id.replicate_graph);
        initGraph();

        if (getIntent().getParcelableExtra(EXTRA_BREW_PRINT) != null) {
            mMasterPrint = getIntent().getParcelableExtra(EXTRA_BREW_PRINT);
        }

        mTextViewBean = (TextView) findViewById(R.id.bean_name);
        mTextViewCoffee = (TextView) findViewById(R.id.coffee_weight);
        mTextViewRatio = (TextView) findViewById(R.id.ratio);
        mTextViewTemp = (TextView) findViewById(R.id.temp);
        mTextViewDripper = (TextView) findViewById(R.id.dripper);
        mTextViewPot = (TextView) findViewById(R.id.carafe);

        mTextViewBean.setText(mMasterPrint.getBean());


        //Bean weight
        if (mUnitType == 0) {
            // The stored bean weight is treated as grams: unit 0 shows it as is, any other unit
            // converts it to ounces first.
            mTextViewCoffee.setText(Utils.formatWeightWithUnit(mMasterPrint.getBeanWeight(), mUnitType, this, false));
        } else {
            mTextViewCoffee.setText(Utils.formatWeightWithUnit(Utils.gramToOunce(mMasterPrint.getBeanWeight()), mUnitType, this, false));
        }

        mTextViewRatio.setText(mMasterPrint.getRatio());

        //Temperature
        if (setting.isTemperatureUnitCelsius()) {
            // The master temperature is treated as Celsius and converted for Fahrenheit, shown to
            // one decimal and followed by the text from setting.getTemperature().
            mTextViewTemp.setText(String.format("%.1f", mMasterPrint.getTemp()) + setting.getTemperature());
        } else {
            mTextViewTemp.setText(String.format("%.1f", Utils.celsius2Fahrenheit(mMasterPrint.getTemp())) + setting.getTemperature());
        }

        mTextViewDripper.setText(mMasterPrint.getDripper());

        mTextViewPot.setText(mMasterPrint.getPot());

        //config mMyPrint
        mMyPrint = new BrewPrint();
        // The replicate gets the current user and a fresh random UUID, is marked as not a master,
        // and links back to the master through its object id.
        mMyPrint.setUserId(mAccount.getUserId());
        mMyPrint.setUuid(UUID.randomUUID().toString());
        mMyPrint.setOs("android");
        mMyPrint.setApp("co.priveza.brewmaster.android");
        mMyPrint.setIsMasterprint(false);
        mMyPrint.setFromMasterprint(mMasterPrint.getParseObjectId());
        // The bean weight is copied now; name, grind, note, taste and temperature are copied only
        // when Done is pressed.
        mMyPrint.setBeanWeight(mMasterPrint.getBeanWeight());

        // Master weights become ounces under unit 1 so both curves share one scale; if reading the
        // stored data throws JSONException, it is logged and mListWeight stays empty.
        if (mUnitType == 1) {
            try {
                for (Double v : mMasterPrint.getWeightDataList()) {
                    mListWeight.add(Utils.gramToOunce(v));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mListWeight.addAll(mMasterPrint.getWeightDataList());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Must run after mListWeight is filled, because the axis bounds and point limit come from
        // its length.
        addGraph();

        // Check that Google Play services is available
        if (ApplicationUtils.isGooglePlayServicesAvailable(this)) {

            // If location permission is not granted
            if (!checkPermissions()) {

                //Request location permission
                requestPermissions();
            } else {
                // With permission already held, updates start now; otherwise
                // onRequestPermissionsResult starts them once granted. Without Play services no
                // location is requested and the print later gets (0, 0).
                initLocationUpdate();
            }
        }

        View scoreContainer = findViewById(R.id.replicate_score_container);
        // INVISIBLE rather than GONE keeps the score area's space, so the layout does not shift
        // when the score is hidden.
        scoreContainer.setVisibility(setting.getShowScore() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Going through onBackPressed also removes location updates.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // However the screen is left, the sampler and the location updates end with it.
    @Override
    protected void onDestroy() {
        if (mBrewingTimer != null) {
            mBrewingTimer.cancel();
        }
        removeLocationUpdates();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The control button is a small state machine decided by checks in order: Done already
        // pressed, then currently logging, then first start (Done button still hidden), and
        // otherwise resume.
        switch (v.getId()) {
            case R.id.replicate_btn_control:
                //When click done
                if (mIsDone) {
                    if (mLocation != null) {
                        mMyPrint.setLatitude(mLocation.getLatitude());
                        mMyPrint.setLongitude(mLocation.getLongitude());
                    } else {
                        // (0, 0) is no location, which the upload leaves out.
                        mMyPrint.setLatitude(0);
                        mMyPrint.setLongitude(0);
                    }

                    // Updates are removed before leaving here, and also in onBackPressed and
                    // onDestroy, so the callback does not outlive the screen.
                    removeLocationUpdates();

                    // Hands the live samples, the unit and the filled-in replicate to the result
                    // screen; this activity is not finished here.
                    ShowBrewPrintActivity.goShowBrewPrintWithLogData(this, mListLiveWeight, null, mUnitType, mMyPrint);
                    return;
                }

                //When click pause
                if (mIsLogging.get()) {
                    // A cancelled java.util.Timer cannot schedule new tasks, so the instance is
                    // dropped and a new one is built on resume.
                    if (mBrewingTimer != null) {
                        mBrewingTimer.cancel();
                        mBrewingTimer.purge();
                        mBrewingTimer = null;
                    }
                    mIsLogging.set(false);
                    mBtnControl.setText(R.string.create_brew_print_resume);
                    return;
                }

                //When click start
                if (mBtnDone.getVisibility() == View.GONE) {
                    if (!isScaleConnected()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.dialog_msg_connect_scale);
                        builder.setPositiveButton(R.string.ok, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return;
                    }

                    if (mMyPrint != null) {
                        // The brew time is the moment of the first Start, not of the first
                        // detected pour.
                        mMyPrint.setBrewedAt(Calendar.getInstance().getTime());
                    }

                    // Five zeros give the first ticks an empty scale to compare with; each tick
                    // pushes out the oldest value and appends the newest.
                    mListDataWindow = new ArrayList<>();
                    for (int i = 0; i < 5; i++) {
                        mListDataWindow.add(0.0);
                    }

                    // Cleared so that no sample is kept until the window sees a rise.
                    mIsRecording = false;
                    setScaleTare();
                    findViewById(R.id.replicate_bottom_btn_separator).setVisibility(View.VISIBLE);
                    mBtnDone.setVisibility(View.VISIBLE);

                    // The live curve starts at the origin, and the clock moves one interval on so
                    // the next plotted sample does not reuse time zero.
                    mListLiveWeight.add(0.0);

                    mSeriesWater.appendData(new DataPoint(0, 0), false, mDataPointCount);
                    mElapsedTimeInMillis += Utils.BREWING_SAMPLE_INTERVAL;
                }

                mIsLogging.set(true);
                mBtnControl.setText(R.string.create_brew_print_pause);
                mBrewingTimer = new Timer();
                // Delay 0 gives an immediate first tick; fixed-rate scheduling keeps later ticks
                // on the interval grid even if one runs late.
                mBrewingTimer.scheduleAtFixedRate(new BrewingDataUpdateTask(), 0, Utils.BREWING_SAMPLE_INTERVAL);

                break;

            case R.id.replicate_btn_done:
                mIsLogging.set(false);

                if (mBrewingTimer != null) {
                    mBrewingTimer.cancel();
                    mBrewingTimer.purge();
                    mBrewingTimer = null;
                }

                // From here the control button becomes Next; Done is hidden so it cannot be
                // pressed twice.
                mIsDone = true;

                mBtnControl.setText(R.string.replicate_btn_next);
                findViewById(R.id.replicate_bottom_btn_separator).setVisibility(View.GONE);
                mBtnDone.setVisibility(View.GONE);

                // Recipe details come from the master, so the replicate is saved with the same
                // recipe it followed.
                mMyPrint.setName(mMasterPrint.getName());
                mMyPrint.setGrind(mMasterPrint.getGrind());
                mMyPrint.setNote(mMasterPrint.getNote());
                mMyPrint.setTasty(mMasterPrint.getTasty());
                mMyPrint.setTemp(mMasterPrint.getTemp());

                // Scores mListLiveWeight against the master's mListWeight, not against the
                // plot-adjusted copy.
                calculateScore();
                break;

            case R.id.show_brew_print_full_screen_btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        removeLocationUpdates();
        super.onBackPressed();
    }

    /**
     * Styles the axes and labels, adds the two filled series with line thickness 0, and sets the
     * readouts to zero time and zero weight; it must run before addGraph, which fills
     * mSeriesMaster.
     */
    private void initGraph() {
        mGraph.getGridLabelRenderer().setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_scale_text_size));
        mGraph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
        mGraph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.graph_grid_line));
        mGraph.getGridLabelRenderer().setHorizontalLabelsColor(getResources().getColor(R.color.graph_scale_grey));
        mGraph.getGridLabelRenderer().setVerticalLabelsColor(getResources().getColor(R.color.graph_scale_blue));

        // One formatter is shared by all labels and has its fraction digits set again on every
        // call.
        final NumberFormat weightLabelFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
        mGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    return super.formatLabel(value, isValueX);
                } else {
                    // Y labels: ounces always get two decimals; grams get one decimal when the
                    // peak is at most 28, else none. A 250 g peak labels 250, a 20 g peak labels
                    // 20.0. The peak can rise during the brew when mKeepHighestWeight is set.
                    if (mUnitType == 1) {
                        weightLabelFormatter.setMaximumFractionDigits(2);
                        weightLabelFormatter.setMinimumFractionDigits(2);
                    } else if (mGraphMaxWaterWeight <= 28) {
                        weightLabelFormatter.setMaximumFractionDigits(1);
                        weightLabelFormatter.setMinimumFractionDigits(1);
                    } else {
                        weightLabelFormatter.setMaximumFractionDigits(0);
                        weightLabelFormatter.setMinimumFractionDigits(0);
                    }
                    return weightLabelFormatter.format(value);
                }
            }
        });

        // Scrolling lets the user look back once appendData moves the viewport to newer points.
        mGraph.getViewport().setScrollable(true);

        mSeriesMaster = new LineGraphSeries<>();
        mSeriesMaster.setDrawDataPoints(false);
        mSeriesMaster.setColor(getResources().getColor(R.color.graph_scale_master));
        mSeriesMaster.setDrawBackground(true);
        mSeriesMaster.setBackgroundColor(getResources().getColor(R.color.graph_bg_master));
        mSeriesMaster.setThickness(0);
        mGraph.addSeries(mSeriesMaster);

        mSeriesWater = new LineGraphSeries<>();
        mSeriesWater.setDrawDataPoints(false);
        mSeriesWater.setColor(getResources().getColor(R.color.graph_scale_blue));
        mSeriesWater.setDrawBackground(true);
        mSeriesWater.setBackgroundColor(getResources().getColor(R.color.graph_bg_blue));
        mSeriesWater.setThickness(0);
        mGraph.addSeries(mSeriesWater);

        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(0);
        mTextLiveTime.setText(Utils.formatTimer(c.getTime()));
        mTextMasterTime.setText(Utils.formatTimer(c.getTime()));

        mTextLiveWeight.setText(
                mUnitType != 1 ? (Utils.formatWeightInGram(0) + getString(R.string.graph_unit_gram))
                        : (Utils.formatWeightInOunce(0) + getString(R.string.graph_unit_ounce)));

        mTextMasterWeight.setText(
                mUnitType != 1 ? (Utils.formatWeightInGram(0) + getString(R.string.graph_unit_gram))
                        : (Utils.formatWeightInOunce(0) + getString(R.string.graph_unit_ounce)));
    }

    /**
     * Right edge of the viewport in seconds, set once by addGraph; ticks compare the live clock
     * with it to decide when to scroll.
     */
    private double mGraphMaxX;
    /**
     * Highest weight seen, from the master and, with mKeepHighestWeight, from live readings; it
     * picks the label precision.
     */
    private double mGraphMaxWaterWeight = 0;
    /**
     * Most points either series keeps, 20% more than the master's sample count.
     */
    private int mDataPointCount;
    private int mSpeedCountUnit;

    /**
     * Draws the master curve one point per sample interval and sets the x-axis to the master's
     * length plus 20%, then shows the master's final weight and total time in the readouts.
     */
    private void addGraph() {
        // The peak comes from the raw master weights, and only when there are at least two of
        // them.
        if (mListWeight.size() > 1) {
            for (Double weight : mListWeight) {
                if (weight > mGraphMaxWaterWeight) {
                    mGraphMaxWaterWeight = weight;
                }
            }
        }

        mListAdjustWeight = BrewprintGraphHelper.recalculateWeightArray(mListWeight, true);

        // Seconds, counting each sample as 200 ms and adding 20% headroom: 300 samples give 300 ×
        // 0.2 × 1.2 = 72 s.
        mGraphMaxX = mListAdjustWeight.size() * 200.0 / 1000 * 1.2;

        mGraph.getViewport().setMinX(0);
        mGraph.getViewport().setMaxX(mGraphMaxX);
        // Manual bounds stop the viewport from fitting itself to the data, so the live curve grows
        // across a fixed axis.
        mGraph.getViewport().setXAxisBoundsManual(true);

        long elapsedTimeMillis = 0;

        // With 300 samples, each series keeps at most 360 points.
        mDataPointCount = (int) (mListAdjustWeight.size() * 1.2);

        for (int i = 1; i <= mListAdjustWeight.size(); i++) {
            double weight = mListAdjustWeight.get(i - 1);

            // Sample i is placed at (i − 1) intervals, in seconds; false means no scrolling while
            // the master curve is built.
            mSeriesMaster.appendData(new DataPoint((elapsedTimeMillis) / 1000.0, weight), false, mDataPointCount);

            elapsedTimeMillis += Utils.BREWING_SAMPLE_INTERVAL;
        }

        // The last adjusted value is the master's final weight.
        mTextMasterWeight.setText(
                mUnitType != 1 ? (Utils.formatWeightInGram(mListAdjustWeight.get(mListAdjustWeight.size() - 1)) + getString(R.string.graph_unit_gram))
                        : (Utils.formatWeightInOunce(mListAdjustWeight.get(mListAdjustWeight.size() - 1)) + getString(R.string.graph_unit_ounce)));

        Calendar c = Calendar.getInstance();
        // After the loop elapsedTimeMillis equals the sample count times the interval, the
        // master's total brew time.
        c.setTimeInMillis(elapsedTimeMillis);
        mTextMasterTime.setText(Utils.formatTimer(c.getTime()));
    }


    /**
     * One sampling tick. The timer thread only posts the work, so reading mCurrentWeight and
     * updating the lists, series and labels all happen on the UI thread, where the event
     * subscriber also writes.
     */
    private class BrewingDataUpdateTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With the scale disconnected a tick does nothing at all, so the clock does
                    // not advance.
                    if (isScaleConnected()) {
                        double current = 0;

                        // A missing or negative reading counts as 0, so neither the window nor the
                        // live list holds negatives.
                        if (mCurrentWeight != null && mCurrentWeight.getValue() >= 0) {
                            current = mCurrentWeight.getValue();
                        }

                        // Detection phase; it runs only until the window is set to null below.
                        if (mListDataWindow != null) {
                            if (mListDataWindow.size() > 0) {
                                mListDataWindow.remove(0);
                            }
                            mListDataWindow.add(current);

                            int increaseCount = 0;
                            int decreaseCount = 0;

                            // Checks the four adjacent pairs of the window; a step counts as a
                            // rise only if it reaches the threshold, and a flat or falling step
                            // counts against it.
                            for (int j = 1; j < 5; j++) {
                                double pre = mListDataWindow.get(j - 1);
                                double cur = mListDataWindow.get(j);

                                if ((cur - pre) >= Utils.getWeightThreadshold(mUnitType)) {
                                    increaseCount++;
                                } else {
                                    decreaseCount++;
                                }
                            }

                            // Needs at least three rises out of four, so a 2–2 split does not
                            // start recording. Window 0, 0, 4, 8, 12 with each step of 4 meeting
                            // the threshold gives 3 to 1: 4 and 8 are back-filled and 12 is added
                            // as the current sample.
                            if (increaseCount > decreaseCount) {
                                mIsRecording = true;

                                // Back-fills the window samples that are above the threshold, so
                                // the rise that triggered detection is kept and the leading zeros
                                // are dropped. Each sample takes its own 200 ms slot on the live
                                // clock. The last one is the current reading, which the
                                // mIsRecording block adds.
                                for (Double visibleWeight : mListDataWindow.subList(0, 4)) {
                                    if (visibleWeight > Utils.getWeightThreadshold(mUnitType)) {
                                        mListLiveWeight.add(visibleWeight);

                                        double elapsedTimeSeconds = mElapsedTimeInMillis / 1000.0;
                                        mElapsedTimeInMillis += Utils.BREWING_SAMPLE_INTERVAL;
                                        if (mKeepHighestWeight) {
                                            if (visibleWeight > mMaxWeight) {
                                                mMaxWeight = visibleWeight;
                                            }
                                            if (visibleWeight > mGraphMaxWaterWeight) {
                                                mGraphMaxWaterWeight = visibleWeight;
                                            }
                                            // appendData scrolls to the newest point only once the
                                            // clock has passed the viewport's right edge; here the
                                            // curve plots the running peak rather than the sample.
                                            mSeriesWater.appendData(new DataPoint(elapsedTimeSeconds, mMaxWeight), ((mElapsedTimeInMillis) / 1000.0) > mGraphMaxX, mDataPointCount);
                                        } else {
                                            mSeriesWater.appendData(new DataPoint(elapsedTimeSeconds, visibleWeight), ((mElapsedTimeInMillis) / 1000.0) > mGraphMaxX, mDataPointCount);
                                        }
                                    }
                                }

                                // Dropping the window ends detection; pause and resume leave it
                                // null, so a resumed brew records from its first tick.
                                mListDataWindow = null;
                            }
                        }

                        // Each recorded tick advances the clock before plotting, while the
                        // back-fill above plots first and advances after.
                        if (mIsRecording) {
                            mElapsedTimeInMillis += Utils.BREWING_SAMPLE_INTERVAL;
                            mListLiveWeight.add(current);

                            double elapsedTimeSeconds = mElapsedTimeInMillis / 1000.0;

                            if (mKeepHighestWeight) {
                                if (current > mMaxWeight) {
                                    mMaxWeight = current;
                                }
                                if (current > mGraphMaxWaterWeight) {
                                    mGraphMaxWaterWeight = current;
                                }
                                mSeriesWater.appendData(new DataPoint(elapsedTimeSeconds, mMaxWeight), ((mElapsedTimeInMillis) / 1000.0) > mGraphMaxX, mDataPointCount);
                            } else {
                                mSeriesWater.appendData(new DataPoint(elapsedTimeSeconds, current), ((mElapsedTimeInMillis) / 1000.0) > mGraphMaxX, mDataPointCount);
                            }

                            // The readouts change only while recording, so before a pour is
                            // detected they stay at zero.
                            Calendar c = Calendar.getInstance();
                            c.setTimeInMillis(mElapsedTimeInMillis);
                            mTextLiveTime.setText(Utils.formatTimer(c.getTime()));

                            mTextLiveWeight.setText(
                                    mUnitType != 1 ? (Utils.formatWeightInGram(current) + ReplicateMasterprintActivity.this.getString(R.string.graph_unit_gram))
                                            : (Utils.formatWeightInOunce(current) + ReplicateMasterprintActivity.this.getString(R.string.graph_unit_ounce)));
                        }
                    }
                }
            });
        }
    }

    /**
     * EventBus calls this on the main thread, the same thread as the tick body, so mCurrentWeight
     * is never read and written at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WeightEvent event) {
        if (event != null) {
            mCurrentWeight = event.weight;
            // Unit not known yet: take it from the scale and refresh the label
            if (mUnitType == -1) {
                mUnitType = event.weight.getUnit();
                updateUnit();
            } else {
                mUnitType = event.weight.getUnit();
            }
        }
    }

    /**
     * Shows the unit in parentheses: 1 gives the ounce unit, any other value grams.
     */
    private void updateUnit() {
        mTextUnitWeight.setText("(" + getString(mUnitType != 1 ?
                R.string.graph_unit_gram : R.string.graph_unit_ounce) + ")");
    }

    /**
     * The grade from BrewprintGraphHelper is stored on the replicate as its ghost grade; a
     * JSONException leaves it 0, and the text appears only when mShowScore is set.
     */
    private void calculateScore() {
        double grade = 0;
        try {
            grade = BrewprintGraphHelper.calculateScore(mMyPrint, mListLiveWeight, mListWeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mMyPrint.setGhostGrade(grade);

        if (mShowScore) {
            TextView textViewGrade = (TextView) findViewById(R.id.replicate_text_score);
            textViewGrade.setText(mMyPrint.getGrade(mMyPrint.getGhostGrade()));
        }
    }

    // Location

    // Provides the entry point to the Fused Location Provider API.
    private FusedLocationProviderClient mFusedLocationClient;

    // Stores parameters for requests to the FusedLocationProviderApi.
    private LocationRequest mLocationRequest;

    // Callback for Location events.
    private LocationCallback mLocationCallback;

    /**
     * Latest known fix, from getLastLocation or the update callback; null until one arrives, in
     * which case Next stores (0, 0).
     */
    private Location mLocation;


    /**
     * Code used in requesting runtime permissions.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Only fine location is checked; a grant of coarse location alone counts as not granted
        // here.
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the user cancels the rationale dialog, no request is made and mLocation stays null.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Logger.d(this, "Displaying permission rationale to provide additional context.");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_msg_access_location_permission_rationale);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(ReplicateMasterprintActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Logger.d(this, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.i(this, "onRequestPermissionResult");
        // Only the first result is read, as only one permission is asked for; a denial leaves
        // location updates off.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Logger.i(this, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                initLocationUpdate();
            }
        }
    }

    /**
     * Builds the client and a callback, asks for a cached fix so a value can arrive early, then
     * subscribes to updates; createLocationRequest must run first because requestLocationUpdates
     * uses mLocationRequest.
     */
    private void initLocationUpdate() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // The loop leaves the batch's last entry in mLocation.
                for (Location location : locationResult.getLocations()) {
                    mLocation = location;
                }
            }
        };

        createLocationRequest();
        getLastLocation();
        requestLocationUpdates();
    }

    /**
     * A failed task or a null result, meaning no cached fix, is only logged; the update callback
     * can still fill mLocation later.
     */
    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                mLocation = task.getResult();
                            } else {
                                Logger.w(this, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException e) {
            Logger.e(this, "Lost location permission." + e);
        }
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(Utils.UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(Utils.FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // Low-power priority suffices, since the fix only tags where the brew was made.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    private void requestLocationUpdates() {
        Logger.v(this, "Requesting location updates");
        try {
            // Both callers run on the main thread, so Looper.myLooper() is the main looper and the
            // callback writes mLocation on the thread that reads it in onClick.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            Logger.e(this, "Lost location permission. Could not request updates. " + e);
        }
    }

    private void removeLocationUpdates() {
        Logger.v(this, "Removing location updates");
        try {
            // The client exists only after initLocationUpdate, so without Play services or
            // permission this does nothing.
            if (mFusedLocationClient != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        } catch (SecurityException e) {
            Logger.e(this, "Lost location permission. Could not remove updates. " + e);
        }
    }
}

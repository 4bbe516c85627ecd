/*
 * Records one pour from a connected scale and hands the result to ShowBrewPrintActivity. Weight
 * events arrive on the main thread and update mCurrentWeight. Once Start is pressed, a Timer task
 * posts a sample to the UI thread at each tick. Pouring is detected from a rising window of
 * readings, or forced by the manual button; after that each sample is logged, the water line and
 * the five-sample flow bars are plotted, and a three-bar trend line is drawn when its toggle is
 * on. A fused-location fix, taken once permission is granted, is stored on the BrewPrint when Done
 * is pressed.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.controller.CSVReader;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.Weight;
import co.priveza.brewmaster.model.WeightEvent;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.utils.ApplicationUtils;
import co.priveza.brewmaster.utils.Logger;
import co.priveza.brewmaster.utils.TypefaceUtil;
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
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.InputStreamReader;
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

/**
 * The control button moves the screen through first start, pause and resume; Done ends logging.
 * All recording state is read and written on the main thread, because the timer task only posts
 * work to it.
 */
public class CreateBrewPrintActivity extends BaseActivity implements View.OnClickListener {

  /**
   * An arbitrary code that onRequestPermissionsResult compares against, so that only this screen's
   * location request is handled.
   */
  private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

  /**
   * Starts the recorder with no extras; each launch begins a new BrewPrint.
   */
  public static final void goCreateBrewPrint(Activity act) {
    Intent intent = new Intent(act, CreateBrewPrintActivity.class);
    act.startActivity(intent);
  }

  private final static boolean sSimulateWeight = false;

  /**
   * Filled only by initDebugWeightArray from a CSV asset.
   */
  private ArrayList<Double> mDebugWeightArray = new ArrayList<Double>();

  @Override protected int getLayoutResId() {
    return R.layout.activity_create_brew_print;
  }

  /**
   * True while the sampling timer is scheduled; onClick uses it to choose between start/resume and
   * pause.
   */
  private AtomicBoolean mIsLogging = new AtomicBoolean(false);
  private AtomicBoolean mIsFlowTrendActivated = new AtomicBoolean(false);

  // a timer that updates the brewing data every 200 ms
  private Timer mBrewingTimer;

  /**
   * Holds the latest reading that exceeded 90% of the target weight; lower readings leave it
   * unchanged.
   */
  private double mTotalWeight = 0;
  /**
   * Counts logged samples, including those backfilled at pour detection; mListWeight gains exactly
   * one entry per count.
   */
  private int mTimeCount;
  private long mElapsedTimeInMillis;
  // 0 = gram, 1 = ounce, -1 = not known yet
  private int mUnitType = -1;
  /**
   * The most recent scale reading; the sampler reads it on each tick instead of reacting to each
   * event.
   */
  private Weight mCurrentWeight;
  private LineGraphSeries<DataPoint> mSeriesWater, mSeriesFlowTrend;
  private BarGraphSeries<DataPoint> mSeriesAvgFlowRate;
  /**
   * Plotted weights, one per sample; with mKeepHighestWeight these are running maxima rather than
   * raw readings.
   */
  private ArrayList<Double> mListWeight = new ArrayList<>();
  /**
   * Raw readings clamped at zero, one per sample; this is the weight log passed on at Done.
   */
  private ArrayList<Double> mListWeightForSave = new ArrayList<>();
  /**
   * One flow rate per mSpeedCountUnit samples, with negative rates stored as 0; the trend line
   * averages its last three.
   */
  private ArrayList<Double> mListFlowRate = new ArrayList<>();
  private ArrayList<Double> mListSpeed = new ArrayList<>();
  /**
   * The five most recent readings, used until a pour is detected; it is then set to null so
   * detection never runs again in this session.
   */
  private ArrayList<Double> mListDataWindow = new ArrayList<>();

  /**
   * Once true, every tick appends a sample; pausing stops the timer but leaves this flag set.
   */
  private boolean mIsRecording = false;

  private TextView mTextWeight, mTextElapsedTime, mTextFlowRate,
          mTextWeightUnit, mTextGraphFlowRateUnit, mTextGraphWeightUnit;

  private Button mBtnControl, mBtnDone, mBtnFlowTrend;

  private GraphView mGraph;

  /**
   * mNinetyWaterWeight is 90% of the target and gates updates to mTotalWeight;
   * mGraphMaxWaterWeight is the current top of the water scale and only grows while recording.
   */
  private double mMaxSpeed, mTargetWaterWeight, mGraphMaxWeight, mNinetyWaterWeight, mGraphMaxWaterWeight, mGraphTargetWeight;
  /**
   * Flow rate is computed once per this many samples, from the change in weight across them.
   */
  private int mSpeedCountUnit;
  private BrewPrint mBrewPrint;
  /**
   * When set, the plotted water line never drops, so lifting the vessel off the scale does not
   * show a dip.
   */
  private boolean mKeepHighestWeight;

  private FusedLocationProviderClient mFusedLocationClient;
  private LocationCallback mLocationCallback;
  private LocationRequest mLocationRequest;
  /**
   * The newest fix from either getLastLocation or the update callback; it stays null if permission
   * is never granted.
   */
  private Location mLocation;


  /**
   * Views must be looked up before initGraph, because initGraph calls updateUnit, which writes to
   * the unit labels and to the graph's second scale.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    ((TextView) findViewById(R.id.title)).setText(R.string.create_brew_print_page_title);

    mTextElapsedTime = (TextView) findViewById(R.id.create_brew_print_text_time);
    TypefaceUtil.setTimeAndWeightTextFont(this, mTextElapsedTime);

    mTextWeight = (TextView) findViewById(R.id.create_brew_print_text_total_weight);
    TypefaceUtil.setTimeAndWeightTextFont(this, mTextWeight);

    mTextFlowRate = (TextView) findViewById(R.id.create_brew_print_text_flow_rate);
    TypefaceUtil.setTimeAndWeightTextFont(this, mTextFlowRate);

    mTextWeightUnit = (TextView) findViewById(R.id.create_brew_print_text_weight_unit);
    mTextGraphWeightUnit = (TextView) findViewById(R.id.create_brew_print_graph_weight_unit);
    mTextGraphFlowRateUnit = (TextView) findViewById(R.id.create_brew_print_graph_flow_rate_unit);

    // mUnitType is still -1 here, so the gram format is shown until the first weight event sets
    // the real unit.
    mTextWeight.setText((mUnitType == 1)
            ? Utils.formatWeightInOunce(0.0)
            : Utils.formatWeightInGram(0.0));
    mTextFlowRate.setText((mUnitType == 1)
            ? Utils.formatWeightInOunce(0.0) + getResources().getString(R.string.graph_unit_ounce_per_sec)
            : Utils.formatWeightInGram(0.0) + getResources().getString(R.string.graph_unit_gram_per_sec));

    findViewById(R.id.create_brew_print_btn_control_manually).setOnClickListener(this);

    mBtnControl = (Button) findViewById(R.id.create_brew_print_btn_control);
    mBtnControl.setOnClickListener(this);

    mBtnDone = (Button) findViewById(R.id.create_brew_print_btn_done);
    mBtnDone.setOnClickListener(this);

    mBtnFlowTrend = (Button) findViewById(R.id.create_brew_print_btn_flow_trend);
    mBtnFlowTrend.setOnClickListener(this);
    mBtnFlowTrend.setVisibility(View.GONE);

    mGraph = (GraphView) findViewById(R.id.create_brew_print_graph);
    mKeepHighestWeight = new SettingPreference(this).getKeepHighestWeight();
    initGraph();

    // Each launch builds a fresh BrewPrint with a random UUID; Done passes it on, together with
    // the logged lists.
    mBrewPrint = new BrewPrint();
    mBrewPrint.setUuid(UUID.randomUUID().toString());
    mBrewPrint.setOs("android");
    mBrewPrint.setApp("co.priveza.brewmaster.android");
    AccountPreference accPref = new AccountPreference(this);
    mBrewPrint.setIsMasterprint(accPref.isMaster());

    mSpeedCountUnit = 5;

    // Because mUnitType is -1 here, the ounce branch is taken and the final weight of the fresh
    // BrewPrint is converted.
    mTargetWaterWeight = (mUnitType == 0)
            ? mBrewPrint.getFinalWeight()
            : Utils.gramToOunce(mBrewPrint.getFinalWeight());
    // For example, a target of 300 gives a threshold of 270, so mTotalWeight changes only for
    // readings above 270.
    mNinetyWaterWeight = mTargetWaterWeight * 0.9;
    mGraphMaxWeight = Utils.PRIVEZA_DEFAULT_Y2_MAX_WEIGHT;
    if (mTargetWaterWeight > 0) {
      mGraphTargetWeight = mTargetWaterWeight;
    } else {
      mGraphMaxWeight = Utils.PRIVEZA_DEFAULT_Y2_MAX_WEIGHT;
    }

    // Location is optional: without Play services no client is created, and Done records (0, 0).
    if (ApplicationUtils.isGooglePlayServicesAvailable(this)) {
      if (!checkPermissions()) {
        requestPermissions();
      } else {
        initLocationUpdate();
      }

    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
  }

  // However the screen is left, the sampler and the location updates end with it.
  @Override protected void onDestroy() {
    if (mBrewingTimer != null) {
      mBrewingTimer.cancel();
    }
    removeLocationUpdates();
    super.onDestroy();
  }

  /**
   * Leaving asks for confirmation; OK finishes through the superclass and stops location updates,
   * and Cancel just dismisses the dialog.
   */
  public void onBackPressed() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.create_brew_print_dialog_cancel_recipe_title);
    builder.setMessage(R.string.create_brew_print_dialog_cancel_recipe_msg);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        CreateBrewPrintActivity.super.onBackPressed();
        removeLocationUpdates();
      }
    });
    builder.create().show();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      // There is no break here on purpose: the manual button sets mStartManully and then runs the
      // same start logic as the control button.
      case R.id.create_brew_print_btn_control_manually:
        mStartManully = true;
      case R.id.create_brew_print_btn_control:
        if (!mIsLogging.get()) {
          // Done is hidden until the first start, so this block runs only once; later presses
          // resume without re-taring or resetting the window.
          if (mBtnDone.getVisibility() == View.GONE) {
            // initiate failed, need to check scale device is connected
            if (!isScaleConnected()) {
              return;
            }

            if(mBrewPrint != null){
              mBrewPrint.setBrewedAt(Calendar.getInstance().getTime());
            }

            // ready to start, set the tare first
            mListDataWindow = new ArrayList<>();
            // The window is seeded with five zeros, so the slope loop can read indices 0 to 4 on
            // the very first tick.
            for (int i = 0; i < 5; i++) {
              mListDataWindow.add(0.0);
            }
            mIsRecording = false;
            setScaleTare();

            findViewById(R.id.create_brew_print_btn_control_manually).setVisibility(View.GONE);
            findViewById(R.id.create_brew_print_bottom_btn_separator_manually).setVisibility(View.GONE);
            findViewById(R.id.create_brew_print_bottom_btn_separator).setVisibility(View.VISIBLE);
            mBtnDone.setVisibility(View.VISIBLE);

            mGraphMaxWaterWeight = (mUnitType == 0)
                    ? Utils.PRIVEZA_DEFAULT_Y2_LIVE_MAX_WEIGHT
                    : Utils.gramToOunce(Utils.PRIVEZA_DEFAULT_Y2_LIVE_MAX_WEIGHT);
          }

          mIsLogging.set(true);
          mBtnControl.setText(R.string.create_brew_print_pause);
          // A cancelled java.util.Timer cannot be scheduled again, so each resume creates a new
          // Timer; the first sample runs without delay.
          mBrewingTimer = new Timer();
          mBrewingTimer.scheduleAtFixedRate(new BrewingDataUpdateTask(), 0, Utils.BREWING_SAMPLE_INTERVAL);
        } else { // Stop taking weight and time
          // Pausing drops the timer but keeps all lists, counters and mIsRecording, so resuming
          // continues the same log.
          if (mBrewingTimer != null) {
            mBrewingTimer.cancel();
            mBrewingTimer.purge();
            mBrewingTimer = null;
          }

          mIsLogging.set(false);
          mBtnControl.setText(R.string.create_brew_print_resume);
        }
        break;

      case R.id.create_brew_print_btn_done:
        // record/scale are always stopped
        mIsLogging.set(false);
        // This repeats the pause teardown in case Done is pressed while the timer is running.
        if (mBrewingTimer != null) {
          mBrewingTimer.cancel();
          mBrewingTimer.purge();
          mBrewingTimer = null;
        }

        if (mLocation != null) {
          mBrewPrint.setLatitude(mLocation.getLatitude());
          mBrewPrint.setLongitude(mLocation.getLongitude());
        } else{
          // (0, 0) is no location, which the upload leaves out
          mBrewPrint.setLatitude(0);
          mBrewPrint.setLongitude(0);
        }

        removeLocationUpdates();

        // finish with result
        ShowBrewPrintActivity.goShowBrewPrintWithLogData(this, mListWeightForSave, mListSpeed,
                mUnitType, mBrewPrint);
        break;
      case R.id.create_brew_print_btn_flow_trend:
        // The trend series is filled while recording whether or not it is shown; the toggle only
        // attaches it to or detaches it from the graph.
        if (!mIsFlowTrendActivated.get()) {
          mBtnFlowTrend.setActivated(true);
          mIsFlowTrendActivated.set(true);
          mGraph.addSeries(mSeriesFlowTrend);
        } else {
          mBtnFlowTrend.setActivated(false);
          mIsFlowTrendActivated.set(false);
          mGraph.removeSeries(mSeriesFlowTrend);
        }
        break;
    }
  }

  /**
   * Flow rate is plotted on the primary Y axis and water weight on the second scale. Each axis has
   * a formatter whose precision depends on the current unit and magnitude.
   */
  private void initGraph() {
    updateUnit();

    mGraph.getGridLabelRenderer()
            .setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_scale_text_size));
    mGraph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
    mGraph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.graph_grid_line));
    mGraph.getGridLabelRenderer()
            .setHorizontalLabelsColor(getResources().getColor(R.color.graph_scale_grey));
    mGraph.getGridLabelRenderer()
            .setVerticalLabelsColor(getResources().getColor(R.color.graph_scale_grey));
    mGraph.getGridLabelRenderer()
            .setVerticalLabelsSecondScaleColor(getResources().getColor(R.color.graph_scale_blue));
    // A single formatter is created and reconfigured on every label call. It uses the default
    // locale, so decimal separators follow the device setting.
    final NumberFormat labelFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
    mGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
      @Override public String formatLabel(double value, boolean isValueX) {
        if (isValueX) {
          return super.formatLabel(value, isValueX);
        } else {
          if (mUnitType == 0) {
            // For grams the decimals shrink as the peak flow grows: a peak of 4.2 gives labels
            // like 1.50, a peak of 12.5 gives 7.5, and a peak of 150 gives 80.
            if (mMaxSpeed < 10) {
              labelFormatter.setMaximumFractionDigits(2);
              labelFormatter.setMinimumFractionDigits(2);
            } else if (mMaxSpeed < 100) {
              labelFormatter.setMaximumFractionDigits(1);
              labelFormatter.setMinimumFractionDigits(1);
            } else {
              labelFormatter.setMaximumFractionDigits(0);
              labelFormatter.setMinimumFractionDigits(0);
            }
          } else {
            labelFormatter.setMaximumFractionDigits(2);
            labelFormatter.setMinimumFractionDigits(2);
          }
          return labelFormatter.format(value);
        }
      }
    });

    // water series
    mSeriesWater = new LineGraphSeries<>();
    mSeriesWater.setColor(getResources().getColor(R.color.graph_scale_blue));
    mSeriesWater.setThickness(getResources().getDimensionPixelSize(R.dimen.graph_line_width));

    // flow trend series
    mSeriesFlowTrend = new LineGraphSeries<>();
    mSeriesFlowTrend.setColor(getResources().getColor(R.color.graph_scale_orange));
    mSeriesFlowTrend.setThickness(getResources().getDimensionPixelSize(R.dimen.graph_line_width));

    // avg flow rate series
    mSeriesAvgFlowRate = new BarGraphSeries<>();
    mSeriesAvgFlowRate.setColor(getResources().getColor(R.color.graph_scale_grey));
    mSeriesAvgFlowRate.setDataWidth(0.5);
    // Only the flow-rate bars go on the primary scale at first; the trend series is added by the
    // toggle button.
    mGraph.addSeries(mSeriesAvgFlowRate);

    // The X range is fixed to the default time length, and appendData scrolls it once points pass
    // that length.
    mGraph.getViewport().setMinX(0);
    mGraph.getViewport().setMaxX(Utils.DEFAULT_X_TIME_LENGTH);
    mGraph.getViewport().setXAxisBoundsManual(true);
    mGraph.getViewport().setScrollable(true);

    mGraphMaxWaterWeight = (mUnitType == 1)
            ? Utils.gramToOunce(Utils.PRIVEZA_DEFAULT_Y2_LIVE_MAX_WEIGHT)
            : Utils.PRIVEZA_DEFAULT_Y2_LIVE_MAX_WEIGHT;
    mGraph.getSecondScale().setMinY(0);
    mGraph.getSecondScale().setMaxY(mGraphMaxWaterWeight);

    final NumberFormat secLabelFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
    mGraph.getSecondScale().setLabelFormatter(new DefaultLabelFormatter() {
      @Override public String formatLabel(double value, boolean isValueX) {
        if (isValueX) {
          return super.formatLabel(value, isValueX);
        } else {
          if (mUnitType == 1) {
            secLabelFormatter.setMaximumFractionDigits(2);
            secLabelFormatter.setMinimumFractionDigits(2);
          } else {
            // A gram scale topped at 28 or less gets one decimal; larger tops get whole numbers.
            if (mGraphMaxWaterWeight <= 28) {
              secLabelFormatter.setMaximumFractionDigits(1);
              secLabelFormatter.setMinimumFractionDigits(1);
            } else {
              secLabelFormatter.setMaximumFractionDigits(0);
              secLabelFormatter.setMinimumFractionDigits(0);
            }
          }
          return secLabelFormatter.format(value);
        }
      }
    });
    mGraph.getSecondScale().addSeries(mSeriesWater);
  }

  /**
   * Only the first event refreshes the unit labels and the scale, through updateUnit; later events
   * update mUnitType without relabeling.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onEventMainThread(WeightEvent evt) {
    if (evt != null) {
      mCurrentWeight = evt.weight;
      if (mUnitType == -1) {
        mUnitType = evt.weight.getUnit();
        updateUnit();
      } else {
        mUnitType = evt.weight.getUnit();
      }
      // The display shows the raw event value, which can be negative; only the sampler clamps
      // readings to zero.
      mTextWeight.setText((mUnitType == 0)
              ? Utils.formatWeightInGram(evt.weight.getValue())
              : Utils.formatWeightInOunce(evt.weight.getValue()));
    }
  }

  /**
   * Rewrites every unit label, resets the flow text to zero, and stores the unit in
   * SettingPreference.
   */
  private void updateUnit() {
    mTextWeightUnit.setText((mUnitType == 1)
            ? R.string.graph_unit_ounce
            : R.string.graph_unit_gram);
    mTextFlowRate.setText((mUnitType == 1)
            ? Utils.formatWeightInOunce(0.0) + getResources().getString(R.string.graph_unit_ounce_per_sec)
            : Utils.formatWeightInGram(0.0) + getResources().getString(R.string.graph_unit_gram_per_sec));
    mTextGraphFlowRateUnit.setText((mUnitType == 1)
            ? String.format("(%s)", getResources().getString(R.string.graph_unit_ounce_per_sec))
            : String.format("(%s)", getResources().getString(R.string.graph_unit_gram_per_sec)));
    mTextGraphWeightUnit.setText((mUnitType == 1)
            ? String.format("(%s)", getResources().getString(R.string.graph_unit_ounce))
            : String.format("(%s)", getResources().getString(R.string.graph_unit_gram)));

    // This resets the water scale to the live default, so any growth from earlier samples is lost
    // if the unit is applied again.
    mGraphMaxWaterWeight = (mUnitType == 1)
            ? Utils.gramToOunce(Utils.PRIVEZA_DEFAULT_Y2_LIVE_MAX_WEIGHT)
            : Utils.PRIVEZA_DEFAULT_Y2_LIVE_MAX_WEIGHT;
    mGraph.getSecondScale().setMaxY(mGraphMaxWaterWeight);

    SettingPreference setting = new SettingPreference(this);
    setting.setWeightUnit(mUnitType);
  }

  /**
   * Set by the manual button; the sampler then skips slope detection and starts recording on its
   * next tick.
   */
  private boolean mStartManully = false;

  /**
   * Runs on the Timer thread but moves all work to the UI thread, so the lists, counters and graph
   * are touched only from the main thread.
   */
  private class BrewingDataUpdateTask extends TimerTask {
    @Override public void run() {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          if (isScaleConnected()) {
            // No reading yet counts as 0, and negative values (for example after a tare) are
            // clamped to 0.
            double weight = (mCurrentWeight == null) ? 0 : Math.max(mCurrentWeight.getValue(), 0);

            if (weight > mNinetyWaterWeight) {
              mTotalWeight = weight;
            }

            // water start
            if (mStartManully) {
              // With a manual start the window is discarded, so the detection block below is
              // skipped and no backfill happens.
              mListDataWindow = null;
              mIsRecording = true;
            }

            // detect the start of pouring from a rising window of weights
            if (mListDataWindow != null) {
              // Slides the window: drop the oldest entry and append the current reading, keeping
              // five entries.
              if (mListDataWindow.size() > 0) {
                mListDataWindow.remove(0);
              }
              mListDataWindow.add(weight);

              // Each of the four neighbour differences counts as rising if it reaches the unit's
              // threshold. If the threshold were 1, a window of 0, 0, 2, 5, 9 gives differences 0,
              // 2, 3, 4, so plusSlope is 3 and minusSlope is 1.
              int plusSlope = 0, minusSlope = 0;
              double first, second;
              for (int i = 1; i < 5; i++) {
                first = mListDataWindow.get(i - 1);
                second = mListDataWindow.get(i);
                if ((second - first) >= Utils.getWeightThreadshold(mUnitType)) {
                  plusSlope++;
                } else {
                  minusSlope++;
                }
              }

              // A start needs at least three of the four steps to be rising; a tie of 2 to 2 keeps
              // waiting.
              if (plusSlope > minusSlope) {
                mIsRecording = true;

                // The window readings above the threshold are added to the saved and plotted data,
                // so the first second of the pour, which came before detection, is kept. The last
                // one is the current reading, which the recording block below adds.
                double maxWeight = 0;
                // The first four window entries are replayed; those at or below the threshold are
                // skipped, so they advance neither time nor counts.
                for (Double curWeight : mListDataWindow.subList(0, 4)) {
                  if (curWeight > Utils.getWeightThreadshold(mUnitType)) {
                    mElapsedTimeInMillis += Utils.BREWING_SAMPLE_INTERVAL;
                    mTimeCount++;
                    mListWeightForSave.add(curWeight);

                    mListWeight.add(curWeight);

                    double xValue = mElapsedTimeInMillis / 1000.0;
                    // Each backfilled reading has just been added to mListWeight, so preWeight is
                    // curWeight itself and maxWeight becomes the running maximum of the window.
                    if (mKeepHighestWeight) {
                      if (mListWeight.size() > 0) {
                        double preWeight = mListWeight.get(mListWeight.size() - 1);
                        if (maxWeight < preWeight) {
                          maxWeight = preWeight;
                        }
                      }
                    } else {
                      // Each window reading is drawn at its own value.
                      maxWeight = curWeight;
                    }

                    // water line
                    if (xValue <= 1) {
                      // Only backfilled points within the first second are drawn; the later ones
                      // are still saved and counted.
                      mSeriesWater.appendData(new DataPoint(xValue, maxWeight), xValue > Utils.DEFAULT_X_TIME_LENGTH, 300);
                    }
                    // grow the water weight scale
                    if (maxWeight > mGraphMaxWaterWeight) {
                      // The scale top is raised to 10 units above the new peak, so the line keeps
                      // some headroom.
                      mGraphMaxWaterWeight = maxWeight + 10;
                      mGraph.getSecondScale().setMaxY(mGraphMaxWaterWeight);
                    }
                  }
                }
                // Clearing the window ends detection for good; it is not rebuilt on resume.
                mListDataWindow = null;
              }
            }

            // The current tick's reading is logged after any backfill, so it follows the replayed
            // window entries in time.
            if (mIsRecording) {
              mElapsedTimeInMillis += Utils.BREWING_SAMPLE_INTERVAL;
              mTimeCount++;

              mListWeightForSave.add(weight);

              double maxWeight;
              // With keep-highest, the plotted value is the larger of this reading and the last
              // plotted one. Readings of 50 then 45 plot 50 and 50, while the save list keeps 50
              // and 45.
              if (mKeepHighestWeight) {
                if (mListWeight.size() > 0) {
                  double preWeight = mListWeight.get(mListWeight.size() - 1);
                  if (weight > preWeight) {
                    maxWeight = weight;
                  } else {
                    maxWeight = preWeight;
                  }
                } else {
                  maxWeight = weight;
                }
              } else {
                maxWeight = weight;
              }

              // Flow is updated once every mSpeedCountUnit samples, on counts 5, 10, 15 and so on.
              if (mTimeCount % mSpeedCountUnit == 0) {
                final long elapsedSeconds = mElapsedTimeInMillis / 1000;
                final Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(mElapsedTimeInMillis);
                // Before the append, mListWeight holds mTimeCount - 1 entries, which is 4, 9, 14
                // and so on here. Size 4 means no earlier block, so the base is 0; otherwise size
                // - 5 is the plotted weight five samples before this one.
                double preWeight = (mListWeight.size() == 4) ? 0 : mListWeight.get(mListWeight.size() - 5);
                mListWeight.add(maxWeight);

                double xValue = elapsedSeconds;
                // water line
                mSeriesWater.appendData(new DataPoint(xValue, maxWeight), xValue > Utils.DEFAULT_X_TIME_LENGTH, 300);

                // For example, 80 five samples ago and 95 now give (95 - 80) / Utils.SPEED_SECOND.
                final double speed = (maxWeight - preWeight) / Utils.SPEED_SECOND;

                if (speed > mMaxSpeed) {
                  mMaxSpeed = speed;
                }
                // Negative flow, such as weight falling, is stored and drawn as 0, and it never
                // raises mMaxSpeed.
                mListFlowRate.add((speed > 0) ? speed : 0);

                // water flow rate
                mSeriesAvgFlowRate
                        .appendData(new DataPoint(xValue, (speed > 0) ? speed : 0), xValue > Utils.DEFAULT_X_TIME_LENGTH,
                                100);

                if (mListFlowRate.size() >= 3) {
                  // calculate avg
                  double avg = 0;
                  // The trend is the mean of the last three stored rates: 4, 6 and 8 give 6.
                  int avgCount = 3;
                  for (int i = mListFlowRate.size() - 1;
                       i >= mListFlowRate.size() - avgCount; i--) {
                    avg += mListFlowRate.get(i);
                  }
                  avg /= avgCount;

                  // water flow rate trend
                  mSeriesFlowTrend
                          .appendData(new DataPoint(xValue, (avg > 0) ? avg : 0), xValue > Utils.DEFAULT_X_TIME_LENGTH, 100);
                }

                // This already runs on the UI thread, so runOnUiThread executes the block
                // immediately. The timer text formats the elapsed milliseconds as a time of day.
                runOnUiThread(new Runnable() {
                  @Override public void run() {
                    mTextElapsedTime.setText(Utils.formatTimer(cal.getTime()));
                    mTextFlowRate.setText((mUnitType == 0)
                            ? Utils.formatWeightInGram(speed > 0 ? speed : 0) + getResources().getString(R.string.graph_unit_gram_per_sec)
                            : Utils.formatWeightInOunce(speed > 0 ? speed : 0) + getResources().getString(R.string.graph_unit_ounce_per_sec));
                  }
                });
              } else {
                // Between flow updates the plotted value is still appended, so mListWeight stays
                // one entry per sample for the size - 5 lookup.
                mListWeight.add(maxWeight);
              }


              // Applies the same growth rule as the backfill: the scale top becomes 10 units above
              // a new peak.
              if (maxWeight > mGraphMaxWaterWeight) {
                mGraphMaxWaterWeight = maxWeight + 10;
                mGraph.getSecondScale().setMaxY(mGraphMaxWaterWeight);
              }
            }

          } else {
            // While the scale is disconnected, nothing is logged and elapsed time does not
            // advance.
            mTextWeight.setText("- - - -");
          }
        }
      });
    }
  }

  /**
   * Only fine location is checked; the result decides between asking for it and starting updates
   * at once.
   */
  private boolean checkPermissions() {
    return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * If a rationale is due, the request waits for the user to press OK in a dialog that cannot be
   * dismissed by tapping outside; Cancel leaves location off for this session.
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
        @Override public void onClick(DialogInterface dialog, int which) {
          // Request permission
          ActivityCompat.requestPermissions(CreateBrewPrintActivity.this,
                  new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                  REQUEST_PERMISSIONS_REQUEST_CODE);
        }
      });
      builder.setNegativeButton(R.string.cancel, null);
      builder.create().show();
    } else {
      Logger.d(this, "Requesting permission");

      // Request permission. It's possible this can be auto answered if device policy
      // sets the permission in a given state or the user denied the request
      // previously and checked "Never ask again".
      ActivityCompat.requestPermissions(CreateBrewPrintActivity.this,
              new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
              REQUEST_PERMISSIONS_REQUEST_CODE);
    }
  }

  /**
   * Only a grant starts location updates; a denial or a cancelled request leaves mLocation null,
   * so Done records (0, 0).
   */
  @Override public void onRequestPermissionsResult(int requestCode,
                                                   @NonNull String[] permissions,
                                                   @NonNull int[] grantResults) {
    Logger.i(this, "onRequestPermissionResult");
    if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
      if (grantResults.length <= 0) {
        // If user interaction was interrupted, the permission request is cancelled and you
        // receive empty arrays.
        Logger.i(this, "User interaction was cancelled.");
      } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        initLocationUpdate();
      }
    }
  }

  // --- start location updates
  private void initLocationUpdate(){
    // The callback keeps only the last fix of each batch, replacing any earlier one.
    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    mLocationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        for (Location location : locationResult.getLocations()) {
          mLocation = location;
        }
      }
    };

    // The request must be built before requestLocationUpdates uses it. getLastLocation supplies a
    // cached fix at once, and the updates may replace it later.
    createLocationRequest();
    getLastLocation();
    requestLocationUpdates();
  }

  /**
   * Runs asynchronously; a failed task or an absent cached fix only logs, and mLocation stays as
   * it was.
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
    } catch (SecurityException noPermission) {
      Logger.e(this, "Lost location permission." + noPermission);
    }
  }


  private void createLocationRequest() {
    mLocationRequest = new LocationRequest();

    // Sets the desired interval for active location updates. This interval is
    // inexact. You may not receive updates at all if no location sources are available, or
    // you may receive them slower than requested. You may also receive updates faster than
    // requested if other applications are requesting location at a faster interval. 10 sec(s) in milliseconds
    mLocationRequest.setInterval(Utils.UPDATE_INTERVAL_IN_MILLISECONDS);

    // Sets the fastest rate for active location updates. Updates will never be more frequent
    // than this value. 5 sec(s) in milliseconds
    mLocationRequest.setFastestInterval(Utils.FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

    // Low-power priority accepts coarse fixes, which is enough to tag where the brew was made.
    mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
  }

  private void requestLocationUpdates() {
    Logger.v(this, "Requesting location updates");
    try {
      // Looper.myLooper() is the main looper here, because this runs from onCreate or the
      // permission callback, so fixes arrive on the main thread.
      mFusedLocationClient.requestLocationUpdates(mLocationRequest,
              mLocationCallback, Looper.myLooper());
    } catch (SecurityException noPermission) {
      Logger.e(this, "Lost location permission. Could not request updates. " + noPermission);
    }
  }

  private void removeLocationUpdates() {
    Logger.v(this, "Removing location updates");
    try {
      // The client exists only after permission and Play services checks pass. This can run
      // several times (back, Done, onDestroy), and each call only removes the callback.
      if(mFusedLocationClient != null) {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
      }
    } catch (SecurityException noPermission) {
      Logger.e(this, "Lost location permission. Could not remove updates. " + noPermission);
    }
  }
  //---

  // debug
  private void initDebugWeightArray() {
    // Reads the first column of each CSV row into mDebugWeightArray and forces grams, refreshing
    // the labels to match.
    try {
      CSVReader reader = new CSVReader(
              new InputStreamReader(getAssets().open("demo_weight_array.csv")));
      mUnitType = 0;
      updateUnit();
      mDebugWeightArray.clear();
      String[] nextLine;
      while ((nextLine = reader.readNext()) != null) {
        // nextLine[] is an array of values from the line
        mDebugWeightArray.add(Double.parseDouble(nextLine[0]));
      }
    } catch (Exception e) {
      // Any failure, such as a missing asset or a non-numeric cell, is only printed, and the
      // values read before it are kept.
      e.printStackTrace();
    }
  }
}

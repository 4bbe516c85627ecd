/*
 * Shows a finished brew as a full-screen chart: the cumulative water weight on the right-hand
 * scale and flow-rate bars on the left-hand scale, plus an optional flow-trend line. The caller
 * packs the sample lists and summary strings into the Intent through goShowBrewPrintFullScreen,
 * and onCreate reads them back. initGraph then styles the graph and creates the three empty
 * series, and addGraph fills them from the weight and speed lists. The trend series is filled but
 * kept off the graph until the trend button adds it, and a second press removes it again.
 */
package co.priveza.brewmaster.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.utils.Utils;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShowBrewPrintFullScreenActivity extends BaseActivity implements View.OnClickListener
{
     private static final String EXTRA_WEIGHT_LIST = "extra_weight_list";
     private static final String EXTRA_SPEED_LIST = "extra_speed_list";
     private static final String EXTRA_WEIGHT_UNIT = "extra_weight_unit";
     private static final String EXTRA_TOTAL_WEIGHT = "extra_total_weight";
     private static final String EXTRA_TOTAL_TIME = "extra_total_time";
     private static final String EXTRA_FLOW_RATE = "extra_flow_rate";
     private static final String EXTRA_DATE = "extra_date";
     private static final String EXTRA_MAX_WEIGHT = "extra_max_weight";
     private static final String EXTRA_MAX_SPEED = "extra_max_speed";

    /**
     * Whether the trend line is on the graph; it starts false, so the chart first opens without
     * the trend line.
     */
    private AtomicBoolean mIsFlowTrendActivated = new AtomicBoolean(false);

    private GraphView mGraph;
    /**
     * Upper bound of the weight scale; initGraph sets it and addGraph raises it whenever a sample
     * exceeds it.
     */
    private double mGraphMaxWaterWeight;
    private ArrayList<Double> mListAdjustWeight = new ArrayList<>();
    private ArrayList<Double> mListSpeed3s;
    private double mMaxWeight;
    private double mMaxSpeed;
    private LineGraphSeries<DataPoint> mSeriesWater;
    private BarGraphSeries<DataPoint> mSeriesAvgFlowRate;
    private LineGraphSeries<DataPoint> mSeriesFlowTrend;

    private int mSpeedCountUnit;
    private int mUnitType;
    private Button mBtnFlowTrend;

    /**
     * Both lists travel as Serializable extras and onCreate reads them back with
     * getSerializableExtra; the summary strings are shown as given, without parsing.
     */
    public static final void goShowBrewPrintFullScreen(Activity activity, ArrayList<Double> listAdjustWeight,
                                                       ArrayList<Double> listSpeed3s, int unitType, String totalWeight,
                                                       String totalTime, String avgFlowRate, String date, double maxWeight,
                                                       double maxSpeed)
    {
        Intent intent = new Intent(activity, ShowBrewPrintFullScreenActivity.class);
        intent.putExtra(EXTRA_WEIGHT_LIST, listAdjustWeight);
        intent.putExtra(EXTRA_SPEED_LIST, listSpeed3s);
        intent.putExtra(EXTRA_WEIGHT_UNIT, unitType);
        intent.putExtra(EXTRA_TOTAL_WEIGHT, totalWeight);
        intent.putExtra(EXTRA_TOTAL_TIME, totalTime);
        intent.putExtra(EXTRA_FLOW_RATE, avgFlowRate);
        intent.putExtra(EXTRA_DATE, date);
        intent.putExtra(EXTRA_MAX_WEIGHT, maxWeight);
        intent.putExtra(EXTRA_MAX_SPEED, maxSpeed);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mBtnFlowTrend = (Button)findViewById(R.id.show_brew_print_btn_flow_trend);
        mBtnFlowTrend.setOnClickListener(this);

        findViewById(R.id.show_brew_print_full_screen_btn_back).setOnClickListener(this);

        mGraph = (GraphView)findViewById(R.id.show_brew_print_graph);

        // All extras must be read before initGraph, because its label formatters and axis bounds
        // use mUnitType, mMaxSpeed and mMaxWeight.
        mUnitType = getIntent().getIntExtra(EXTRA_WEIGHT_UNIT, 0);
        mListAdjustWeight = (ArrayList<Double>) getIntent().getSerializableExtra(EXTRA_WEIGHT_LIST);
        mListSpeed3s = (ArrayList<Double>) getIntent().getSerializableExtra(EXTRA_SPEED_LIST);
        String totalWeight = getIntent().getStringExtra(EXTRA_TOTAL_WEIGHT);
        String totalTime = getIntent().getStringExtra(EXTRA_TOTAL_TIME);
        String avgFlowRate = getIntent().getStringExtra(EXTRA_FLOW_RATE);
        String date = getIntent().getStringExtra(EXTRA_DATE);
        mMaxWeight = getIntent().getDoubleExtra(EXTRA_MAX_WEIGHT, 0.0);
        mMaxSpeed = getIntent().getDoubleExtra(EXTRA_MAX_SPEED, 0.0);

        // initGraph must run before addGraph, which appends to the series objects that initGraph
        // creates.
        initGraph();

        TextView textTotalWeight = (TextView)findViewById(R.id.show_brew_print_text_total_weight);
        textTotalWeight.setText(totalWeight);
        TextView textTotalTime = (TextView)findViewById(R.id.show_brew_print_text_total_time);
        textTotalTime.setText(totalTime);
        TextView textAvgFlowRate = (TextView)findViewById(R.id.show_brew_print_text_avg_flow_rate);
        textAvgFlowRate.setText(avgFlowRate);
        TextView textDate = (TextView)findViewById(R.id.show_brew_print_full_screen_title);
        textDate.setText(date);

        addGraph();
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_show_brew_print_full_screen;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's home arrow acts like the back key.
            case android.R.id.home:
              onBackPressed();
              return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Toggles the trend series on and off the graph, keeping the button's activated look
            // in step with the flag.
            case R.id.show_brew_print_btn_flow_trend:
                if (!mIsFlowTrendActivated.get())
                {
                    mBtnFlowTrend.setActivated(true);
                    mIsFlowTrendActivated.set(true);
                    mGraph.addSeries(mSeriesFlowTrend);
                }
                else
                {
                    mBtnFlowTrend.setActivated(false);
                    mIsFlowTrendActivated.set(false);
                    mGraph.removeSeries(mSeriesFlowTrend);
                }
                break;

            case R.id.show_brew_print_full_screen_btn_back:
                // The on-screen back button closes the activity without going through
                // onBackPressed.
                finish();
                break;
        }
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    private void initGraph()
    {
        mGraph.getGridLabelRenderer().setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_scale_text_size));
        mGraph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
        mGraph.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.graph_grid_line));
        mGraph.getGridLabelRenderer().setHorizontalLabelsColor(getResources().getColor(R.color.graph_scale_grey));
        mGraph.getGridLabelRenderer().setVerticalLabelsColor(getResources().getColor(R.color.graph_scale_grey));
        // Unit type 1 selects ounces and any other value selects grams, here and in the unit
        // captions below.
        mGraph.getGridLabelRenderer().setLabelFormatter(new GraphSpeedLabelFormatter(mUnitType, mMaxSpeed));
        mGraph.getGridLabelRenderer().setVerticalLabelsSecondScaleColor(getResources().getColor(R.color.graph_scale_blue));

        mSeriesWater = new LineGraphSeries<>();
        mSeriesWater.setColor(getResources().getColor(R.color.graph_scale_blue));
        mSeriesWater.setThickness(getResources().getDimensionPixelSize(R.dimen.graph_line_width));

        mSeriesFlowTrend = new LineGraphSeries<>();
        mSeriesFlowTrend.setColor(getResources().getColor(R.color.graph_scale_orange));
        mSeriesFlowTrend.setThickness(getResources().getDimensionPixelSize(R.dimen.graph_line_width));

        mSeriesAvgFlowRate = new BarGraphSeries<>();
        mSeriesAvgFlowRate.setColor(getResources().getColor(R.color.graph_scale_grey));
        mSeriesAvgFlowRate.setDataWidth(.5);

        mGraph.getViewport().setMinX(0);
        mGraph.getViewport().setMaxX(Utils.DEFAULT_X_TIME_LENGTH);
        mGraph.getViewport().setXAxisBoundsManual(true);

        mGraph.getViewport().setScrollable(true);
        mGraph.getViewport().setScalable(true);

        mGraph.getViewport().setMinY(0);
        // The primary (flow-rate) axis gets 20% headroom above the peak speed; for example, a max
        // speed of 5.0 gives a top of 6.0.
        mGraph.getViewport().setMaxY(mMaxSpeed * 1.2);
        mGraph.getViewport().setYAxisBoundsManual(true);

        // The starting weight ceiling is the default live maximum, converted to ounces when unit
        // type is 1.
        mGraphMaxWaterWeight = (mUnitType == 1 ? Utils.gramToOunce(Utils.PRIVEZA_DEFAULT_Y2_LIVE_MAX_WEIGHT) : Utils.PRIVEZA_DEFAULT_Y2_LIVE_MAX_WEIGHT);
        mGraph.getSecondScale().setMinY(0);
        mGraph.getSecondScale().setMaxY(mGraphMaxWaterWeight);
        // The water series goes on this second scale, so its labels are formatted as weight rather
        // than speed.
        mGraph.getSecondScale().setLabelFormatter(new GraphWeightLabelFormatter(mUnitType, mMaxWeight));

        TextView textFlowRate = (TextView)findViewById(R.id.show_brew_print_graph_flow_rate_unit);
        String unitFlowRate = (mUnitType != 1 ?
                String.format("(%s)", getResources().getString(R.string.graph_unit_gram_per_sec)) :
                String.format("(%s)", getResources().getString(R.string.graph_unit_ounce_per_sec)));
        textFlowRate.setText(unitFlowRate);

        TextView textWeight = (TextView)findViewById(R.id.show_brew_print_graph_weight_unit);
        String unitGraphWeight = (mUnitType != 1 ?
                String.format("(%s)", getResources().getString(R.string.graph_unit_gram)) :
                String.format("(%s)", getResources().getString(R.string.graph_unit_ounce)));
        textWeight.setText(unitGraphWeight);
    }

    private void addGraph()
    {
        mSpeedCountUnit = 5;

        // Weight samples are 200 ms apart; every 5th sample adds a one-second flow rate bar
        long elapsedTimeMillis = 0;
        int idxSpeedData = 0;
        // The index i is 1-based, so that i % 5 == 0 marks each completed second; sample values
        // are read at i - 1.
        for (int i = 1; i <= mListAdjustWeight.size(); i++)
        {
            elapsedTimeMillis += Utils.BREWING_SAMPLE_INTERVAL;
            double adjustWeight = mListAdjustWeight.get(i - 1);
            if (i == 1)
            {
                // The first sample is pinned to x = 0, even though elapsedTimeMillis has already
                // advanced by one interval.
                mSeriesWater.appendData(new DataPoint(0, adjustWeight), false, 300);
            }
            else
            {
                double timeInSecond = elapsedTimeMillis / 1000.00;

                // Past the default window, points scroll to the end, and the point cap grows to
                // the whole list so that no earlier samples are dropped. Inside the window, lines
                // keep up to 300 points and bars keep up to 100.
                boolean isExpandGraph = timeInSecond > Utils.DEFAULT_X_TIME_LENGTH;

                mSeriesWater.appendData(new DataPoint(timeInSecond, adjustWeight), isExpandGraph, isExpandGraph ?
                        mListAdjustWeight.size() :
                                300);

                // Bar value is the weight at index i-1 minus the weight one second (5 samples)
                // earlier, at index i-6 (index 0 for the first second). For example, at i = 10 the
                // weights 42 and 30 give a bar of 12 at x = 2.0.
                if (i % 5 == 0)
                {
                    // Because the enclosing check is i % 5 == 0, this division is exact; for
                    // example, i = 55 gives 11 seconds.
                    int elapsedSeconds = i / 5;
                    double delta = (adjustWeight - mListAdjustWeight.get(Math.max(i - 6, 0))) / Utils.SPEED_SECOND;
                    // A flat or falling weight is drawn as a zero-height bar rather than a
                    // negative one.
                    if (delta <= 0)
                    {
                        delta = 0;
                    }
                    mSeriesAvgFlowRate.appendData(new DataPoint(timeInSecond, delta), isExpandGraph,
                            isExpandGraph ?
                                    mListAdjustWeight.size() / 5 : 100);

                    // Trend points start only after the tenth second, and each one takes the next
                    // mListSpeed3s entry in order. For example, i = 55 plots entry 0 and i = 60
                    // plots entry 1, so the speed list needs one entry for each such second.
                    if (elapsedSeconds > 10)
                    {
                        mSeriesFlowTrend.appendData(new DataPoint(timeInSecond, mListSpeed3s.get(idxSpeedData)),
                                isExpandGraph,
                                isExpandGraph ? mListAdjustWeight.size() : 300);

                        idxSpeedData++;
                    }
                }
            }

            // Raises the weight ceiling to 10 above any sample that exceeds it; for example, a 350
            // sample against a 300 ceiling sets the ceiling to 360.
            if (adjustWeight > mGraphMaxWaterWeight)
            {
                mGraphMaxWaterWeight = adjustWeight + 10.0;
                mGraph.getSecondScale().setMaxY(mGraphMaxWaterWeight);
            }
        }

        // Only the bars and the water line are attached here; the trend series waits for the trend
        // button.
        mGraph.addSeries(mSeriesAvgFlowRate);
        mGraph.getSecondScale().addSeries(mSeriesWater);
    }
}

/*
 * Shows one brew print and lets its details be edited and saved. Recorded samples come in through
 * goShowBrewPrintWithLogData, which fills the print's weights, totals and user id before opening
 * the screen; stored prints come in directly through goShowBrewPrint. onCreate converts the stored
 * gram samples to the display unit, derives the adjusted curve and the per-second flows, and fills
 * the graph and the form from them. save writes the form back into the same BrewPrint, stores it,
 * queues a sync record, starts the upload and the snapshot, and returns to Home.
 */
package co.priveza.brewmaster.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.CoffeeFlavor;
import co.priveza.brewmaster.model.CreateBrewPrintSnapshotTask;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.entity.BrewPrint;
import co.priveza.brewmaster.model.entity.SyncData;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.utils.Utils;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Result of a brew, new from CreateBrewPrintActivity or ReplicateMasterprintActivity or stored
 * from Home: totals, weight/flow graph and the editable details, saved locally with a sync entry.
 */
public class ShowBrewPrintActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key of the Parcelable BrewPrint that goShowBrewPrint puts in the Intent and onCreate reads
     * back.
     */
    private static final String EXTRA_BREW_PRINT = "extra_brew_print";

    private BrewPrint mBrewPrint;
    /**
     * Set once in onCreate from whether DataProvider already holds the print. It decides whether
     * save queues a CREATE or a MODIFY, and whether remembered notes are filled in.
     */
    private boolean mIsNew;
    private SettingPreference mSetting;
    /**
     * Read once from the settings; 1 makes every shown value and graph label ounces, while the
     * print itself keeps grams.
     */
    private int mUnitType;

    /**
     * Weights in the display unit after BrewprintGraphHelper adjustment, and the flow of each
     * whole second drawn from them.
     */
    private ArrayList<Double> mListAdjustWeight;
    private ArrayList<Double> mListFlow;
    /**
     * Highest per-second flow; it stays 0 when there is not one whole second of samples. It sizes
     * the primary axis and its labels, and is handed to the full-screen graph.
     */
    private double mMaxSpeed;
    /**
     * Formatted once in onCreate and reused as-is by the full-screen screen.
     */
    private String mTotalWeight, mTotalTime, mAvgFlowRate, mDate;

    private EditText mEditName, mEditBean, mEditBeanWeight, mEditGrind, mEditTemp, mEditDripper,
            mEditPot, mEditNote;
    private RatingBar mRatingTaste;
    private TextView mTextRatio;
    private LinearLayout mLayoutPhotos;
    private ArrayList<CoffeeFlavor> mFlavors = new ArrayList<>();
    /**
     * Working copy of the print's photo names; new photos join it, and only save writes it back to
     * the print.
     */
    private ArrayList<String> mPhotoNames;

    /**
     * weights are the 200 ms samples in the scale's unit (1 ounce, else gram). The flow is derived
     * from them, so speeds is not read. The print gets the weights in grams, the final weight, the
     * total time in whole seconds, the mean flow rate (g/s) and, when the caller left it empty, the
     * account's user id.
     */
    public static void goShowBrewPrintWithLogData(Activity activity, ArrayList<Double> weights,
                                                  ArrayList<Double> speeds, int unitType, BrewPrint brewPrint) {
        ArrayList<Double> grams = new ArrayList<>();
        for (Double weight : weights) {
            // Stored samples are always grams, so the print does not depend on the unit the scale
            // used.
            grams.add(unitType == 1 ? Utils.ounceToGram(weight) : weight);
        }
        try {
            brewPrint.setWeightDataList(grams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adjusted curve never drops, so its last value is the highest weight poured.
        ArrayList<Double> adjustWeight = BrewprintGraphHelper.recalculateWeightArray(grams, true);
        // The final weight comes from the adjusted curve, not the raw last sample, so a scale
        // reading that dips at the end does not lower it.
        brewPrint.setFinalWeight(adjustWeight.get(adjustWeight.size() - 1));
        // Five samples per second with integer division, so a partial second is dropped: 23
        // samples give 4 s.
        brewPrint.setTotalTime(grams.size() / 5);
        // For example, 250 g over 12 s gives about 20.83 g/s; a brew under one second gets 0
        // instead of a division by zero.
        brewPrint.setAvgFlowRate(brewPrint.getTotalTime() > 0
                ? brewPrint.getFinalWeight() / brewPrint.getTotalTime() : 0);

        if (TextUtils.isEmpty(brewPrint.getUserId())) {
            brewPrint.setUserId(new AccountPreference(activity).getUserId());
        }

        goShowBrewPrint(activity, brewPrint);
    }

    public static void goShowBrewPrint(Activity activity, BrewPrint brewPrint) {
        Intent intent = new Intent(activity, ShowBrewPrintActivity.class);
        intent.putExtra(EXTRA_BREW_PRINT, brewPrint);
        activity.startActivity(intent);
    }

    /**
     * Flow of each whole second: the weight at second s (index 5s - 1, as
     * ShowBrewPrintFullScreenActivity plots it) minus the weight one second earlier, never below 0.
     */
    static ArrayList<Double> getFlowList(List<Double> adjustWeights) {
        ArrayList<Double> flows = new ArrayList<>();
        // One entry per five samples, so 12 samples give 2 flows and fewer than 5 give an empty
        // list.
        for (int i = 5; i <= adjustWeights.size(); i += 5) {
            // For the first second (i = 5), the lower index is clamped to 0, so that entry reads
            // indexes 4 and 0.
            flows.add(Math.max(0, adjustWeights.get(i - 1) - adjustWeights.get(Math.max(i - 6, 0))));
        }
        return flows;
    }

    /**
     * Entry k is the mean flow over the 3 seconds ending at second 11 + k, one per whole second, as
     * ShowBrewPrintFullScreenActivity reads its trend.
     */
    static ArrayList<Double> getSpeed3sList(List<Double> flows) {
        ArrayList<Double> speeds = new ArrayList<>();
        // Each entry needs three earlier flows, and the loop starts at second 11; with fewer than
        // 11 flows the list is empty, and with 13 it holds 3 entries.
        for (int second = 11; second <= flows.size(); second++) {
            speeds.add((flows.get(second - 1) + flows.get(second - 2) + flows.get(second - 3)) / 3);
        }
        return speeds;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_show_brew_print;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBrewPrint = getIntent().getParcelableExtra(EXTRA_BREW_PRINT);
        DataProvider dataProvider = DataProvider.getInstance();
        // A print opened from Home already exists; one arriving from a brew does not.
        mIsNew = !dataProvider.isBrewPrintExist(mBrewPrint);
        mSetting = new SettingPreference(this);
        mUnitType = mSetting.getWeightUnit();

        ArrayList<Double> weights = new ArrayList<>();
        try {
            for (Double gram : mBrewPrint.getWeightDataList()) {
                // The stored grams are turned into the display unit here, so the curve, flows and
                // max speed below are all in that unit.
                weights.add(mUnitType == 1 ? Utils.gramToOunce(gram) : gram);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adjusted curve is computed from the converted weights, so the graph and the
        // full-screen view share one curve.
        mListAdjustWeight = BrewprintGraphHelper.recalculateWeightArray(weights, true);
        mListFlow = getFlowList(mListAdjustWeight);
        for (Double flow : mListFlow) {
            mMaxSpeed = Math.max(mMaxSpeed, flow);
        }

        double finalWeight = mBrewPrint.getFinalWeight();
        double avgFlowRate = mBrewPrint.getAvgFlowRate();
        // The stored totals are grams and g/s, and both convert by the same weight factor.
        if (mUnitType == 1) {
            finalWeight = Utils.gramToOunce(finalWeight);
            avgFlowRate = Utils.gramToOunce(avgFlowRate);
        }
        mTotalWeight = Utils.formatWeightWithUnit(finalWeight, mUnitType, this, false);
        // Whole seconds become milliseconds for the Date; the L keeps the product in long.
        mTotalTime = Utils.formatTimer(new Date(mBrewPrint.getTotalTime() * 1000L));
        mAvgFlowRate = Utils.formatWeightWithUnit(avgFlowRate, mUnitType, null, false)
                + getString(mUnitType == 1 ? R.string.graph_unit_ounce_per_sec : R.string.graph_unit_gram_per_sec);
        mDate = Utils.formatBrewPrintDate(mBrewPrint.getBrewedAt());

        ((TextView) findViewById(R.id.show_brew_print_title)).setText(mDate);
        ((TextView) findViewById(R.id.show_brew_print_text_total_weight)).setText(mTotalWeight);
        ((TextView) findViewById(R.id.show_brew_print_text_total_time)).setText(mTotalTime);
        ((TextView) findViewById(R.id.show_brew_print_text_avg_flow_rate)).setText(mAvgFlowRate);
        findViewById(R.id.show_brew_print_btn_full_screen).setOnClickListener(this);
        findViewById(R.id.show_brew_print_btn_save).setOnClickListener(this);
        findViewById(R.id.show_brew_print_btn_add_photo).setOnClickListener(this);
        initGraph();

        // A new print takes the notes of the account's last print when Remember notes is on.
        if (mIsNew && mSetting.getRememberNotes() && TextUtils.isEmpty(mBrewPrint.getNote())) {
            List<BrewPrint> brewPrints = dataProvider.getBrewPrints(mBrewPrint.getUserId());
            // Takes the first print in the list DataProvider returns for this user; an account
            // with no prints keeps the empty note.
            if (brewPrints.size() > 0) {
                mBrewPrint.setNote(brewPrints.get(0).getNote());
            }
        }

        mEditName = bindEdit(R.id.show_brew_print_edit_name, mBrewPrint.getName());
        mEditBean = bindEdit(R.id.show_brew_print_edit_bean, mBrewPrint.getBean());
        // A bean weight of 0 or less shows as an empty field, which parseNumber reads back as 0.
        mEditBeanWeight = bindEdit(R.id.show_brew_print_edit_bean_weight,
                mBrewPrint.getBeanWeight() > 0 ? String.valueOf(mBrewPrint.getBeanWeight()) : "");
        mEditGrind = bindEdit(R.id.show_brew_print_edit_grind, mBrewPrint.getGrind());
        mEditDripper = bindEdit(R.id.show_brew_print_edit_dripper, mBrewPrint.getDripper());
        mEditPot = bindEdit(R.id.show_brew_print_edit_pot, mBrewPrint.getPot());
        mEditNote = bindEdit(R.id.show_brew_print_edit_note, mBrewPrint.getNote());

        // The bean weight is in grams; the ratio follows each change.
        mTextRatio = (TextView) findViewById(R.id.show_brew_print_text_ratio);
        mTextRatio.setText(mBrewPrint.getRatio());
        mEditBeanWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The print is updated on every keystroke, so the ratio follows the text at once.
                // Unreadable text counts as 0 here too.
                mBrewPrint.setBeanWeight(parseNumber(mEditBeanWeight));
                mTextRatio.setText(mBrewPrint.getRatio());
            }
        });

        // Temperature is stored in Celsius and shown in the unit of the settings; 0 means unset.
        ((TextView) findViewById(R.id.show_brew_print_text_temp_unit)).setText(mSetting.getTemperature());
        double temp = mSetting.isTemperatureUnitCelsius()
                ? mBrewPrint.getTemp() : Utils.celsius2Fahrenheit(mBrewPrint.getTemp());
        // Locale.US keeps a '.' decimal separator, which parseNumber can read back; a locale comma
        // would fail to parse and be saved as 0.
        mEditTemp = bindEdit(R.id.show_brew_print_edit_temp,
                mBrewPrint.getTemp() == 0 ? "" : String.format(Locale.US, "%.1f", temp));

        mRatingTaste = (RatingBar) findViewById(R.id.show_brew_print_rating_taste);
        mRatingTaste.setRating(mBrewPrint.getTasty());

        GridLayout flavorGrid = (GridLayout) findViewById(R.id.show_brew_print_flavors);
        List<String> flavorNotes = mBrewPrint.getFlavorNoteList();
        // KEYS and COLORS are parallel arrays read at the same index. The key also serves as the
        // label, and a box starts checked when the print's flavor notes contain its key.
        for (int i = 0; i < CoffeeFlavor.KEYS.length; i++) {
            final CoffeeFlavor flavor = new CoffeeFlavor(CoffeeFlavor.KEYS[i], CoffeeFlavor.KEYS[i],
                    CoffeeFlavor.COLORS[i], i, flavorNotes.contains(CoffeeFlavor.KEYS[i]));
            CheckBox box = new CheckBox(this);
            box.setText(flavor.getName());
            box.setTextColor(Color.parseColor(flavor.getColour()));
            box.setChecked(flavor.getStatus());
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the CoffeeFlavor object is updated here; save turns the checked ones
                    // into the print's notes.
                    flavor.setStatus(isChecked);
                }
            });
            flavorGrid.addView(box);
            mFlavors.add(flavor);
        }

        mLayoutPhotos = (LinearLayout) findViewById(R.id.show_brew_print_photos);
        mPhotoNames = new ArrayList<>(mBrewPrint.getPhotoNameList());
        for (String photoName : mPhotoNames) {
            addPhotoView(PictureHelper.getBrewPhotoFile(this, photoName));
        }
    }

    /**
     * Finds the EditText, sets its starting text and returns it for later reading in save.
     */
    private EditText bindEdit(int id, String text) {
        EditText edit = (EditText) findViewById(id);
        edit.setText(text);
        return edit;
    }

    /**
     * Empty or unreadable input counts as 0.
     */
    private static double parseNumber(EditText edit) {
        try {
            // Surrounding blanks are trimmed, so " 18 " gives 18.0; empty text throws
            // NumberFormatException and yields 0.
            return Double.parseDouble(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Weight line on the second scale, one flow bar per second on the primary scale.
     */
    private void initGraph() {
        GraphView graph = (GraphView) findViewById(R.id.show_brew_print_graph);
        // Because the adjusted curve does not drop, its last value is the highest weight and sets
        // the top of the weight scale.
        double maxWeight = mListAdjustWeight.get(mListAdjustWeight.size() - 1);

        LineGraphSeries<DataPoint> seriesWater = new LineGraphSeries<>();
        seriesWater.setColor(getResources().getColor(R.color.graph_scale_blue));
        seriesWater.setThickness(getResources().getDimensionPixelSize(R.dimen.graph_line_width));
        for (int i = 0; i < mListAdjustWeight.size(); i++) {
            // Sample i sits at i × 0.2 s. The point limit equals the list size, so nothing is
            // dropped.
            seriesWater.appendData(new DataPoint(i * 0.2, mListAdjustWeight.get(i)), false, mListAdjustWeight.size());
        }

        BarGraphSeries<DataPoint> seriesFlow = new BarGraphSeries<>();
        seriesFlow.setColor(getResources().getColor(R.color.graph_scale_grey));
        seriesFlow.setDataWidth(0.5);
        // Bar k is centred at second k, and its 0.5 width leaves gaps between seconds.
        for (int second = 1; second <= mListFlow.size(); second++) {
            seriesFlow.appendData(new DataPoint(second, mListFlow.get(second - 1)), false, mListFlow.size());
        }

        graph.getGridLabelRenderer().setLabelFormatter(new GraphSpeedLabelFormatter(mUnitType, mMaxSpeed));
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        // The x axis covers the whole brew, but never less than DEFAULT_X_TIME_LENGTH.
        graph.getViewport().setMaxX(Math.max(mListAdjustWeight.size() * 0.2, Utils.DEFAULT_X_TIME_LENGTH));
        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinY(0);
        // A 20% margin sits above the highest bar, with PRIVEZA_INIT_Y1_MAX_SPEED as the lowest
        // top, so a slow brew is not stretched.
        graph.getViewport().setMaxY(Math.max(mMaxSpeed * 1.2, Utils.PRIVEZA_INIT_Y1_MAX_SPEED));
        graph.addSeries(seriesFlow);

        graph.getSecondScale().setLabelFormatter(new GraphWeightLabelFormatter(mUnitType, maxWeight));
        graph.getSecondScale().setMinY(0);
        // For example, 250 gives a top of 276. The +1 keeps the range above 0 when nothing was
        // poured.
        graph.getSecondScale().setMaxY(maxWeight * 1.1 + 1);
        graph.getSecondScale().addSeries(seriesWater);
        graph.getGridLabelRenderer().setVerticalLabelsSecondScaleColor(getResources().getColor(R.color.graph_scale_blue));
    }

    private void addPhotoView(File photoFile) {
        int size = Utils.dp2px(getResources(), 80);
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = Utils.dp2px(getResources(), 8);
        mLayoutPhotos.addView(imageView, params);
        Picasso.with(this).load(photoFile).resize(size, size).centerCrop().into(imageView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_brew_print_btn_full_screen:
                // The full-screen view gets the same adjusted curve, its 3-second flow trend, the
                // formatted totals, and the final weight and max speed for its scales.
                ShowBrewPrintFullScreenActivity.goShowBrewPrintFullScreen(this, mListAdjustWeight,
                        getSpeed3sList(mListFlow), mUnitType, mTotalWeight, mTotalTime, mAvgFlowRate, mDate,
                        mListAdjustWeight.get(mListAdjustWeight.size() - 1), mMaxSpeed);
                break;
            case R.id.show_brew_print_btn_add_photo:
                showPhotoDialog(true);
                break;
            case R.id.show_brew_print_btn_save:
                save();
                break;
        }
    }

    /**
     * The camera wrote into mTmpFile; a picked image is copied there. Either way the file is one
     * of PictureHelper's brew photo files and its name joins the print's photos.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing temporary file adds nothing.
        if (resultCode != RESULT_OK || mTmpFile == null) {
            return;
        }
        if (requestCode == REQ_ALBUM) {
            try {
                // An album result carries the picked image's Uri, and its bytes are copied into
                // mTmpFile.
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(mTmpFile);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1 KB blocks until read reports no more bytes.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.close();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy returns before the name is added, so no photo entry points at an
                // incomplete file.
                return;
            }
        } else if (requestCode != REQ_CAMERA) {
            // Only album and camera results add a photo; any other request code is ignored.
            return;
        }
        // Only the file name is kept, as onCreate rebuilds the file from it through PictureHelper.
        mPhotoNames.add(mTmpFile.getName());
        addPhotoView(mTmpFile);
    }

    private void save() {
        mBrewPrint.setName(mEditName.getText().toString());
        mBrewPrint.setBean(mEditBean.getText().toString());
        mBrewPrint.setBeanWeight(parseNumber(mEditBeanWeight));
        mBrewPrint.setGrind(mEditGrind.getText().toString());
        mBrewPrint.setDripper(mEditDripper.getText().toString());
        mBrewPrint.setPot(mEditPot.getText().toString());
        mBrewPrint.setNote(mEditNote.getText().toString());
        // The rating is truncated, so 3.5 stars is saved as 3.
        mBrewPrint.setTasty((int) mRatingTaste.getRating());

        double temp = parseNumber(mEditTemp);
        // 0 stays 0 as unset in either unit. Any other Fahrenheit value is converted back to
        // Celsius, the unit the print stores.
        mBrewPrint.setTemp(temp == 0 || mSetting.isTemperatureUnitCelsius() ? temp : Utils.fahrenheit2Celsius(temp));

        List<String> flavorNotes = new ArrayList<>();
        // Checked flavors are collected in KEYS order, whatever order they were ticked in.
        for (CoffeeFlavor flavor : mFlavors) {
            if (flavor.getStatus()) {
                flavorNotes.add(flavor.getKey());
            }
        }
        mBrewPrint.setFlavorNoteList(flavorNotes);
        mBrewPrint.setPhotoNameList(mPhotoNames);

        DataProvider dataProvider = DataProvider.getInstance();
        // The print is stored before the sync record that names its uuid is queued, and the upload
        // then runs with both in place.
        dataProvider.saveBrewPrint(mBrewPrint);
        dataProvider.saveSyncData(new SyncData(null, mIsNew ? SyncData.Action.CREATE : SyncData.Action.MODIFY,
                new Date(), "BrewPrint", mBrewPrint.getUuid()));
        try {
            dataProvider.uploadBrewPrints();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The snapshot gets its own copy of the stored gram samples.
            new CreateBrewPrintSnapshotTask(this, new ArrayList<>(mBrewPrint.getWeightDataList()), null, 0,
                    mBrewPrint.getUuid()).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Back to Home, closing the brew screen that opened this one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}

/*
 * Converts between a coffee dose and a water amount through a brew ratio, in grams (unit 0) or
 * ounces (unit 1), and shows the scale's live reading beside them. Editor-done actions and button
 * taps route into updateFromFocusedField or checkWeight, which call setBeanWeight or
 * setWaterWeight to fill both fields from whichever one has focus. Weight and connection events
 * arrive over EventBus while the fragment is resumed, and tapping a unit icon posts a unit-change
 * command to the scale. Comparing pre_unit with curr_unit decides whether the setters convert
 * between grams and ounces, and each conversion then brings pre_unit up to curr_unit.
 */
package co.priveza.brewmaster.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import co.priveza.brewmaster.Brewmaster;
import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.WeightEvent;
import co.priveza.brewmaster.utils.TypefaceUtil;
import co.priveza.communications.scaleService.ScaleCommunicationService;
import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;
import co.priveza.communications.scaleevent.ScaleConnectionEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConverterFragment extends Fragment {
    private static final String TAG = "ConverterFragment";
    public static final int NEW_WEIGHT = 0;
    public static final String setUnit = "unit";
    /**
     * Water-to-bean ratio used until a saved one is read: 15 means 15 g of water for every 1 g of
     * beans.
     */
    private static final int DEFAULT_RATIO = 15;
    private static final String GRAM_STRING = "grams";
    private static final String OZ_STRING = "ounce";
    private static final String WATER = "water";
    private static final String BEAN = "bean";
    /**
     * The two caps are the same weight in either unit: 99999 oz × 28.349524 ≈ 2834924 g.
     */
    private static final float ozMaxValue = (float) 99999.00;
    private static final float gramMaxValue = (float) 2834924.00;
    /**
     * Conversion factors in each direction, where 1 oz = 28.349524 g and 1 g ≈ 0.035274 oz.
     */
    private static final float g2oz = (float) 0.035274;
    private static final float oz2g = (float) 28.349524;
    /**
     * Preference key under which a confirmed ratio is stored so it survives restarts.
     */
    private static final String SAVED_RATIO = "saved_ratio";


    private ScaleCommunicationService mService;
    private Handler mainActivityHandler;

    private ImageView waterUnit, beanUnit;
    private TextView converterUnit, converterWeight;
    private EditText editRatio, editWater, editBean;

    private ImageView btnConfirm, btnTare, btnRatio;
    private RelativeLayout rlRatio, rlWater, rlBean;

    /**
     * Only ever holds the BEAN or WATER constant, because updateFromFocusedField compares by
     * reference.
     */
    private String focusedField;

    Handler lock_handler = new Handler();

    /**
     * curr_unit is the unit the fields show now; pre_unit is the unit their current text was
     * written in, and the two differ only between a unit change and the conversion that follows
     * it.
     */
    private int curr_unit = 0;
    private int pre_unit = 0;

    private float ratioChoosed = DEFAULT_RATIO;
    private float inputNumber = 0;
    EventBus bus = EventBus.getDefault();

    /**
     * Mirrors the scale link: it gates the tare and confirm buttons and selects the grey or black
     * styling of the live reading.
     */
    private boolean if_connected = false;

    public static Fragment makeFragment(Handler handler) {
        return new ConverterFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_converter, container, false);
        initViews(view);
        return view;
    }

    public void onDestory() {
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribing only while resumed means weight and connection events are not received while the
     * fragment is paused; onPause unregisters. EventBus throws if this instance is already
     * registered, and the catch keeps that from ending the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View v) {
        rlRatio = (RelativeLayout) v.findViewById(R.id.p7_rl_ratio);
        // The saved ratio wins; with nothing saved the default of 15 stays.
        ratioChoosed = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat(SAVED_RATIO, ratioChoosed);
        editRatio = (EditText) v.findViewById(R.id.fragment_converter_ratio);
        // Locale.US keeps a dot as the decimal separator, so the text can be read back by
        // Float.parseFloat.
        editRatio.setText(String.format(Locale.US, "%.1f", ratioChoosed));
        TypefaceUtil.setTimeAndWeightTextFont(getContext(), editRatio);
        btnRatio = (ImageView) v.findViewById(R.id.p7_converter_btnRatio);

        editWater = (EditText) v.findViewById(R.id.p7_converter_text_weight);
        TypefaceUtil.setTimeAndWeightTextFont(getContext(), editWater);

        editBean = (EditText) v.findViewById(R.id.editBean);
        TypefaceUtil.setTimeAndWeightTextFont(getContext(), editBean);

        rlBean = (RelativeLayout) v.findViewById(R.id.converter_rl_bean);
        rlWater = (RelativeLayout) v.findViewById(R.id.converter_rl_water);

        beanUnit = (ImageView) v.findViewById(R.id.converter_bean_unit);
        waterUnit = (ImageView) v.findViewById(R.id.converter_water_unit);
        converterUnit = (TextView) v.findViewById(R.id.converter_unit);
        converterWeight = (TextView) v.findViewById(R.id.converter_weight);
        TypefaceUtil.setTimeAndWeightTextFont(getContext(), converterWeight);
        btnTare = (ImageView) v.findViewById(R.id.p7_converter_tare);
        btnConfirm = (ImageView) v.findViewById(R.id.p7_converter_confirm);


        // With no service the fragment starts as disconnected, and the first weight or connection
        // event restyles it.
        mService = ((Brewmaster) getActivity().getApplication()).getScaleCommunicationService();
        if (mService != null) if_connected = mService.isConnected();

        // Both units start at grams; the first weight event sets curr_unit to whatever the scale
        // reports.
        curr_unit = 0;
        pre_unit = 0;

        if (if_connected == false) {
            showNotConnected();
        } else {
            connectionSuccess();
        }

        // Bean has focus by default, so focusedField holds BEAN before any input arrives.
        setBeanFocusViews();

        editRatio.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // A comma typed as the decimal separator is turned into a dot, so "16,5"
                        // is read as 16.5.
                        ratioChoosed = Float.parseFloat(editRatio.getText().toString().replace(",", "."));
                        editRatio.setText(String.format(Locale.US, "%.1f", ratioChoosed));
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor.putFloat(SAVED_RATIO, ratioChoosed);
                        editor.apply();
                    } catch (Exception e) {
                        // An empty or unreadable entry keeps the ratio in use.
                        editRatio.setText(String.format(Locale.US, "%.1f", ratioChoosed));
                    }
                    // Both fields are recomputed with the new ratio from whichever field has
                    // focus.
                    updateFromFocusedField();
                }
                // Returning false lets the keyboard's default done action run as well.
                return false;
            }
        });

        btnRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Focus is cleared and requested again so the field takes focus anew even when it
                // already held it.
                editRatio.clearFocus();
                editRatio.requestFocus();
                editRatio.setSelectAllOnFocus(true);

                // simulate a tap so the ratio field opens the keyboard
                editRatio.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                editRatio.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        });

        rlBean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBeanFocusViews();
            }
        });

        editBean.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    focusedField = BEAN;
                    // An empty entry becomes zero at the current unit's precision, which then sets
                    // the other field to zero too.
                    if (editBean.getText().toString().equals("")) {
                        if (curr_unit == 0) {
                            editBean.setText("0.0");
                        } else {
                            editBean.setText("0.000");
                        }
                        updateFromFocusedField();
                    } else {
                        // checkWeight parses the text, caps it at the unit's maximum and converts
                        // from it.
                        checkWeight(editBean);
                    }
                }
                return false;
            }
        });

        beanUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeUnit();
            }
        });

        rlWater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setWaterFocusViews();
            }
        });

        editWater.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    focusedField = WATER;
                    if (editWater.getText().toString().equals("")) {
                        if (curr_unit == 0) {
                            editWater.setText("0.0");
                        } else {
                            editWater.setText("0.000");
                        }
                        updateFromFocusedField();
                    } else {
                        checkWeight(editWater);
                    }
                }
                return false;
            }
        });

        waterUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                changeUnit();
            }
        });

        btnTare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tare is sent only while a scale is connected; otherwise the tap does nothing.
                if (if_connected) {
                    bus.post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TARE.ordinal()));
                }

            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (if_connected) {
                    try {
                        // Copies the live reading into the focused field, for example 18.0 g with
                        // bean focus and ratio 15 gives bean 18.0 and water 270.0.
                        inputNumber = Float.parseFloat(converterWeight.getText().toString());
                    } catch (Exception e) {
                        inputNumber = 0;
                    }
                    updateFromFocusedField(inputNumber);
                }

            }
        });
    }


    @Subscribe
    public void onEvent(WeightEvent weight_event) {

        // A weight event proves the scale is connected even if no connection event arrived first.
        if (!if_connected) {
            if_connected = true;
            connectionSuccess();
        }

        // The scale decides the unit; a change made on the scale itself reaches the fields this
        // way.
        curr_unit = weight_event.weight.getUnit();

        if (curr_unit == 0) {

            beanUnit.setImageResource(R.drawable.gram);
            waterUnit.setImageResource(R.drawable.gram);
            converterWeight.setText(String.format(Locale.US, "%.1f", weight_event.weight.getValue()));
        } else {

            beanUnit.setImageResource(R.drawable.ounce);
            waterUnit.setImageResource(R.drawable.ounce);
            converterWeight.setText(String.format(Locale.US, "%.3f", weight_event.weight.getValue()));
        }
        converterUnit.setText(weight_event.weight.getUnitText());
        // For example, with pre_unit 0 and a reading now in ounces, both fields are converted from
        // grams to ounces.
        if (curr_unit != pre_unit) {
            updateFromFocusedField();
        }
    }

    @Subscribe
    public void onEvent(ScaleConnectionEvent scale_connection_event) {
        // Acts only when the state changes, so repeated events with the same state do not restyle
        // the views again.
        if (scale_connection_event.isConnected() != if_connected) {
            if_connected = scale_connection_event.isConnected();
            if (if_connected) {
                connectionSuccess();
            } else {
                showNotConnected();
            }
        }
    }

    private void showNotConnected() {

        // EventBus delivers subscriber events on the posting thread by default, so the view
        // changes are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    converterWeight.setTextColor(getActivity().getResources().getColor(R.color.priveza_dividing_line));
                    converterUnit.setTextColor(getActivity().getResources().getColor(R.color.priveza_dividing_line));
                }
                // The stale reading is reset to zero at the precision of the current unit.
                if (curr_unit == 0) {
                    converterWeight.setText(String.format(Locale.US, "%.1f", 0.0));
                } else {
                    converterWeight.setText(String.format(Locale.US, "%.3f", 0.0));
                }

                btnConfirm.setImageResource(R.drawable.p7_button_ok_disabled);
                btnTare.setImageResource(R.drawable.p7_button_tare_disabled);
            }
        });
    }

    private void connectionSuccess() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    converterWeight.setTextColor(getActivity().getResources().getColor(R.color.priveza_black));
                    converterUnit.setTextColor(getActivity().getResources().getColor(R.color.priveza_black));
                }
                btnConfirm.setImageResource(R.drawable.p7_button_ok);
                btnTare.setImageResource(R.drawable.p7_button_tare);
            }
        });

    }

    /**
     * Reads the focused field's text, skips it if it is negative or fails to parse, and converts
     * it from pre_unit to curr_unit through the matching setter.
     */
    private void updateFromFocusedField() {
        try {
            // Empty or unreadable text throws from parseFloat and ends up in the catch, leaving
            // both fields unchanged.
            if (focusedField == BEAN && Float.parseFloat(editBean.getText().toString()) >= 0) {
                setBeanWeight(Float.parseFloat(editBean.getText().toString()), pre_unit, curr_unit);
            } else if (focusedField == WATER && Float.parseFloat(editWater.getText().toString()) >= 0) {
                setWaterWeight(Float.parseFloat(editWater.getText().toString()), pre_unit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty or negative field converts nothing; the next value entered is already in the
        // current unit.
        pre_unit = curr_unit;
    }

    /**
     * Like updateFromFocusedField(), but the value comes from the caller instead of the field text.
     */
    private void updateFromFocusedField(float val) {
        // No sign check here; callers pass a value already parsed, and the unit pair decides
        // whether it is converted.
        if (focusedField == BEAN) {
            setBeanWeight(val, pre_unit, curr_unit);
        } else if (focusedField == WATER) {
            setWaterWeight(val, pre_unit);
        }
    }


    /**
     * Converts the displayed reading locally so it changes at once, before the scale reports in
     * the new unit: 100.0 g becomes 3.527 oz.
     */
    private void converterWeightChangeUnit(int curr_unit) {

        float weight_converter = Float.parseFloat(converterWeight.getText().toString());
        if (curr_unit == 0) {
            converterUnit.setText("g");
            converterWeight.setText(String.format(Locale.US, "%.1f", weight_converter * oz2g));
        } else {
            converterUnit.setText("oz");
            converterWeight.setText(String.format(Locale.US, "%.3f", weight_converter * g2oz));
        }

    }

    /**
     * Sends the unit change to the scale and updates the fields right away. pre_unit must keep the
     * old unit until updateFromFocusedField runs, because the weight setters convert on that
     * difference and then set pre_unit to curr_unit.
     */
    private void changeUnit() {

        // Example: bean 20.0 g with ratio 15 becomes bean 0.705 oz and water 10.582 oz.
        if (curr_unit == 0) {

            EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_CHANGE_UNIT.ordinal(), ScaleCommandType.set_unit.OZ.ordinal()));

            pre_unit = 0;
            curr_unit = 1;
            beanUnit.setImageResource(R.drawable.ounce);
            waterUnit.setImageResource(R.drawable.ounce);
            updateFromFocusedField();

            // The live reading is converted after the fields, from its own text in the old unit.
            converterWeightChangeUnit(curr_unit);
        } else if (curr_unit == 1) {
            EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_CHANGE_UNIT.ordinal(), ScaleCommandType.set_unit.GRAM.ordinal()));

            pre_unit = 1;
            curr_unit = 0;
            beanUnit.setImageResource(R.drawable.gram);
            waterUnit.setImageResource(R.drawable.gram);
            updateFromFocusedField();

            converterWeightChangeUnit(curr_unit);
        }

    }

    /**
     * Bean is derived as water divided by the ratio, for example 300.0 g of water and ratio 15
     * give 20.0 g of beans. Only the target unit comes from curr_unit, so fromUnit alone decides
     * whether a conversion is needed.
     */
    public void setWaterWeight(float water_weight, int fromUnit) {
        if (fromUnit == curr_unit) {
            if (fromUnit == 0) {
                editBean.setText(String.format(Locale.US, "%.1f", water_weight / ratioChoosed));
                editWater.setText(String.format(Locale.US, "%.1f", water_weight));
            } else {
                editBean.setText(String.format(Locale.US, "%.3f", water_weight / ratioChoosed));
                editWater.setText(String.format(Locale.US, "%.3f", water_weight));
            }
        } else {

            // Example: 10 oz of water shown in grams becomes 283.5 g with 18.9 g of beans at ratio
            // 15.
            if (curr_unit == 0) {
                editBean.setText(String.format(Locale.US, "%.1f", water_weight * oz2g / ratioChoosed));
                editWater.setText(String.format(Locale.US, "%.1f", water_weight * oz2g));
                pre_unit = curr_unit;
            } else {
                editBean.setText(String.format(Locale.US, "%.3f", water_weight * g2oz / ratioChoosed));
                editWater.setText(String.format(Locale.US, "%.3f", water_weight * g2oz));
                pre_unit = curr_unit;
            }
        }
    }

    /**
     * Water is derived as bean times the ratio, for example 20.0 g of beans at ratio 15 give 300.0
     * g of water. Gram values show one decimal and ounce values three.
     */
    public void setBeanWeight(float bean_weight, int fromUnit, int toUnit) {
        if (fromUnit == toUnit) {
            if (toUnit == 0) {
                editBean.setText(String.format(Locale.US, "%.1f", bean_weight));
                editWater.setText(String.format(Locale.US, "%.1f", bean_weight * ratioChoosed));
            } else {
                editBean.setText(String.format(Locale.US, "%.3f", bean_weight));
                editWater.setText(String.format(Locale.US, "%.3f", bean_weight * ratioChoosed));
            }
        } else {
            if (toUnit == 0) {
                editBean.setText(String.format(Locale.US, "%.1f", bean_weight * oz2g));
                editWater.setText(String.format(Locale.US, "%.1f", bean_weight * oz2g * ratioChoosed));
            } else {
                editBean.setText(String.format(Locale.US, "%.3f", bean_weight * g2oz));
                editWater.setText(String.format(Locale.US, "%.3f", bean_weight * g2oz * ratioChoosed));
            }
            // The values are now in toUnit, so a later call does not convert them again.
            pre_unit = toUnit;
        }
    }


    /**
     * Highlights the bean row and marks bean as the field that later conversions start from.
     */
    public void setBeanFocusViews() {
        rlBean.setBackgroundColor(getActivity().getResources().getColor(R.color.priveza_bg_grey));
        rlWater.setBackground(null);
        focusedField = BEAN;
    }

    /**
     * Highlights the water row and marks water as the field that later conversions start from.
     */
    public void setWaterFocusViews() {
        focusedField = WATER;
        rlBean.setBackground(null);
        rlWater.setBackgroundColor(getActivity().getResources().getColor(R.color.priveza_bg_grey));
    }

    /**
     * Parses an entered weight, clamps it to the current unit's cap with a short notice, and
     * converts from the result.
     */
    public void checkWeight(TextView field) {
        float edValue;
        try {
            edValue = Float.parseFloat(field.getText().toString().replace(",", "."));
            if (curr_unit == 0 && edValue > gramMaxValue) {
                Toast.makeText(getActivity().getBaseContext(), getActivity().getResources().getString(R.string.over_gram_weight),
                        Toast.LENGTH_SHORT).show();
                // Float concatenation shows the cap as "2834924.0".
                field.setText(gramMaxValue + "");
                edValue = gramMaxValue;
            } else if (curr_unit == 1 && edValue > ozMaxValue) {
                Toast.makeText(getActivity().getBaseContext(), getActivity().getResources().getString(R.string.over_ounce_weight),
                        Toast.LENGTH_SHORT).show();
                field.setText("99999.000");
                edValue = ozMaxValue;
            }
            // The parsed and possibly capped value is used instead of the field text, so a comma
            // entry such as "20,5" still converts as 20.5.
            updateFromFocusedField(edValue);
        } catch (Exception e) {
            // Unreadable text is replaced by zero at the unit's precision, and both fields are
            // recomputed from that zero.
            if (curr_unit == 0) {
                field.setText("0.0");
            } else {
                field.setText("0.000");
            }
            updateFromFocusedField();
        }
    }
}

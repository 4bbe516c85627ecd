/*
 * Shows live weight readings from the connected scale and lets the user save the latest one as a
 * remembered weight. onResume posts a mode query and then a SETTE set-mode command on the default
 * EventBus, and onPause posts NORMAL, so the scale is asked to hold that mode only while this
 * screen is in the foreground. Each WeightEvent is formatted into the two text views and cached in
 * mLastWeightEvent. Tapping the copy view reads that cache, converts ounces to grams when needed
 * and writes the result to SettingPreference. Mode and connection events are only logged.
 */
package co.priveza.brewmaster.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.Brewmaster;
import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.WeightEvent;
import co.priveza.brewmaster.utils.ApplicationUtils;
import co.priveza.brewmaster.utils.Utils;
import co.priveza.communications.events.ModeEvent;
import co.priveza.communications.scaleService.ScaleCommunicationService;
import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;
import co.priveza.communications.scaleevent.ScaleConnectionEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SetteActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SetteActivity.class.getSimpleName();

    private TextView mTextViewWeight;
    private TextView mTextViewUnit;

    /**
     * Read once in onCreate from the scale service; the ScaleConnectionEvent handler below only
     * logs and never updates it.
     */
    private boolean mIsConnected = false;
    /**
     * Stays null until the first WeightEvent arrives, and onClick ignores copy taps until then.
     */
    private WeightEvent mLastWeightEvent = null;

    /**
     * Package-private entry point; other screens start this activity through here rather than
     * building the Intent themselves.
     */
    static final void goSette(Activity activity) {
        Intent intent = new Intent(activity, SetteActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleTextView = (TextView) findViewById(R.id.toolbar_title);
        titleTextView.setText(R.string.sette_title);

        mTextViewWeight = findViewById(R.id.weight_text);
        mTextViewUnit = findViewById(R.id.unit);

        // If the application has no scale service yet, mIsConnected keeps its false default.
        Brewmaster app = (Brewmaster) getApplication();
        ScaleCommunicationService scaleService = app.getScaleCommunicationService();
        if (scaleService != null ) {
            mIsConnected = scaleService.isConnected();
        }
        findViewById(R.id.copy).setOnClickListener(this);

        Log.d(TAG, "connected: " + mIsConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Commands are identified by enum ordinals, so reordering the constants of command_id or
        // set_mode changes the numbers posted here. The mode query is posted before the switch to
        // SETTE.
        EventBus.getDefault().post(
                new ScaleCommandEvent(ScaleCommandType.command_id.GET_MODE.ordinal()));
        EventBus.getDefault().post(
                new ScaleCommandEvent(ScaleCommandType.command_id.SEND_SET_MODE.ordinal()
                        , ScaleCommandType.set_mode.SETTE.ordinal()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every trip to the background, including when the activity finishes, so the scale
        // is always sent back to NORMAL.
        EventBus.getDefault().post(
                new ScaleCommandEvent(ScaleCommandType.command_id.SEND_SET_MODE.ordinal()
                        , ScaleCommandType.set_mode.NORMAL.ordinal()));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sette;
    }

    @Subscribe
    public void onEvent(ModeEvent event) {
        Log.d(TAG, "onEvent: " + event);
    }

    @Subscribe
    public void onEvent(WeightEvent event) {
        // Example: unit 0 with value 12.34 shows "12.3"; unit 1 with value 0.4321 shows "0.432".
        // Locale.US keeps the decimal point a dot whatever the device locale.
        int unit = event.weight.getUnit();
        double value = event.weight.getValue();

        // unit 0 is grams (one decimal), otherwise ounces (three decimals)
        String weightText;
        if(unit == 0){
            weightText = String.format(Locale.US, "%.1f", value);
        }else{
            weightText = String.format(Locale.US, "%.3f", value);
        }

        mTextViewWeight.setText(weightText);
        mTextViewUnit.setText(event.weight.getUnitText());
        // Cached so the copy button saves the reading that is currently displayed.
        mLastWeightEvent = event;
    }

    @Subscribe
    public void onEvent(ScaleConnectionEvent event) {
        if(!event.isConnected()){
            Log.d(TAG, "disconnected");
        }else{
            Log.d(TAG, "connected");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.copy:{
                if (mLastWeightEvent == null) {
                    Log.w(TAG, "mLastWeightEvent is null");
                    return;
                }
                // The toast shows the raw value and unit code before any conversion.
                ApplicationUtils.toaster(this, "mLastWeightEvent: " + mLastWeightEvent.weight.getValue() + " " + mLastWeightEvent.weight.getUnit());
                SettingPreference settingPreference = new SettingPreference(this);
                int unit = mLastWeightEvent.weight.getUnit();
                double value = mLastWeightEvent.weight.getValue();
                // the remembered weight is stored in grams
                if(unit == 1){
                    // Only unit code 1 is converted here. The result is then narrowed to float for
                    // storage.
                    value = Utils.ounceToGram(value);
                }
                settingPreference.setLastRememberedWeight((float)value);
                break;
            }
        }
    }
}

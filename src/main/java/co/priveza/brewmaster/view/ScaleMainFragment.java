/*
 * Shows live scale weight and a brew timer on one screen above a pager of child pages, and can
 * speak steady weights aloud. Scale data arrives as EventBus events; the handlers update a shared
 * TimerStateMachine and post text changes to the UI thread. The start and reset buttons drive the
 * same state machine: local states change at once, while remote states send a command, wait in an
 * in-between state and are settled by later UpdateTimerEvent reports. onCreateView must run before
 * onResume, because the handlers registered there use the views and the state machine built in
 * onCreateView. A repeating task runs from each onResume until onDestroy.
 */
package co.priveza.brewmaster.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.TimerStateMachine;
import co.priveza.brewmaster.model.UpdateTimerTextEvent;
import co.priveza.brewmaster.model.WeightEvent;
import co.priveza.brewmaster.utils.PictureHelper;
import co.priveza.brewmaster.utils.TypefaceUtil;
import co.priveza.communications.AutoGetTimerTask;
import co.priveza.communications.CommLogger;
import co.priveza.communications.events.ScaleDataEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;
import co.priveza.communications.scaleevent.ScaleConnectionEvent;
import co.priveza.communications.scaleevent.UpdateTimerEvent;
import co.priveza.communications.scaleevent.UpdateTimerStartPauseEvent;
import co.priveza.communications.scaleevent.UpdateTimerValueEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Event handlers may be called off the main thread, so every view change they cause goes through
 * runOnUiThread.
 */
public class ScaleMainFragment extends Fragment {

    private static final String TAG = "ScaleMainFragment";

    private Button resetButton, tareButton;

    public static final int NEW_WEIGHT = 0;
    public static final int NEW_BATT = 1;

    private RelativeLayout disconnect_parent;
    private TextView weightText, timerText, unitTextView, batteryTextView;
    private Handler mainActivityHandler;
    private ImageView startButton;
    public static final int timer_state_default = 0;
    public static final int timer_state_started = 1;
    public static final int timer_state_paused = 2;

    private RelativeLayout rl_battery;

    RemoteScaleFragmentAdapter mAdapter;
    ViewPager mPager;
    CircleIndicator mIndicator;
    Chronometer mChronometer;
    private TextToSpeech mTTS;
    SettingPreference mSetting;
    /**
     * Recent readings waiting to be averaged for speech; the list is created on first use in
     * processTTS.
     */
    private List<Float> mWeightArray;

    TimerStateMachine mTimerStateMachine;

    /**
     * The only live Timer for this fragment; null whenever no task is scheduled.
     */
    Timer timer;
    public static final int get_timer_interval=500;

    EventBus bus = EventBus.getDefault();

    /**
     * Holds one entry for each reset click made in the last 100 ms; each click pushes an entry,
     * and a delayed runnable pops one.
     */
    private Stack<Boolean> lock_reset_stack = new Stack<Boolean>();

    public boolean show_connecting = false;
    /**
     * Set true by any WeightEvent or connected ScaleConnectionEvent, and false only by a
     * disconnect event. It gates the tare command and decides whether UpdateTimerTextEvent may
     * change the timer text.
     */
    private boolean if_connected = false;

    /**
     * Unit codes compared with the weight event's unit; any unit other than GRAM gets three
     * decimals, so OZ itself is never checked.
     */
    private static final int GRAM = 0;
    private static final int OZ = 1;

    /**
     * Stopping first keeps at most one Timer alive, so repeated onResume calls never stack up
     * copies of the task. The task first runs 10 ms after scheduling, then every 500 ms.
     */
    private void start_auto_get_timer(){
        stop_auto_get_timer();
        timer = new Timer();
        timer.schedule(new AutoGetTimerTask(), 10, get_timer_interval);
    }

    /**
     * Safe to call twice, since the field is cleared after cancel. Any exception from cancel is
     * swallowed.
     */
    private void stop_auto_get_timer(){
        try{
            if(timer!=null){
                timer.cancel();
                timer = null;
            }
        }
        catch(Exception e){

        }
    }

    /**
     * The handler is stored on the new instance before it is returned, for use by the fragment
     * later.
     */
    public static Fragment makeFragment(Handler handler) {
        Fragment f = new ScaleMainFragment();
        ((ScaleMainFragment) f).setHandler(handler);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_scale_main_pager, container, false);

        initViews(root);

        // Child pages use the child fragment manager, so they belong to this fragment and not to
        // the activity.
        mAdapter = new RemoteScaleFragmentAdapter(
                getChildFragmentManager());

        mPager = (ViewPager) root.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(mPageChangeListener);

        mIndicator = (CircleIndicator) root.findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        mTimerStateMachine = new TimerStateMachine();

        // The init callback does nothing, so speech is tried without checking whether the engine
        // started.
        TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {

            }
        };
        mTTS = new TextToSpeech(getActivity(), listener);

        mSetting = new SettingPreference(getActivity());

        // Restores the last page saved by the start button. A stored index outside 0 to
        // getCount()-1, for example -1 or a stale value after pages were removed, falls back to
        // page 0.
        int idx = 0;
        int pos = mSetting.getLastRemoteScale();
        if (pos >= 0 && pos < mAdapter.getCount()) {
            idx = pos;
        }
        mPager.setCurrentItem(idx);

        return root;
    }

    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPager.removeOnPageChangeListener(mPageChangeListener);
        // The speech engine is made with the view, so it is released with it.
        mTTS.shutdown();
    }

    Handler mHandler = new Handler();
    Handler lock_handler = new Handler();

    /**
     * The order matters: the timer task starts, this fragment registers, and only then is the
     * connection state requested, so the reply's ScaleConnectionEvent can reach onEvent.
     */
    @Override
    public void onResume() {
        super.onResume();
        start_auto_get_timer();

        // Any exception from register or post is swallowed, including one from a repeat
        // registration.
        try{
            bus.register(this);
            bus.post(new ScaleCommandEvent(ScaleCommandType.command_id.GET_CONNECTION_STATE.ordinal()));
        }
        catch (Exception e) {

        }
    }

    /**
     * Only the event subscription ends here; the repeating timer task keeps running until
     * onDestroy.
     */
    @Override
    public void onPause() {
        try {
            bus.unregister(this);
        }catch (Exception e) {

        }
        super.onPause();
    }

    /**
     * Shows the stop image while the timer runs. If the fragment is detached, getActivity()
     * returns null and the exception is caught, so the update is dropped.
     */
    private void setStartDrawStop() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (startButton != null) {
                        startButton.setBackgroundResource(R.drawable.p1_stop_default);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Shows the start image while the timer is stopped or paused; a detached fragment drops the
     * update in the same way.
     */
    private void setStartDrawStart() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (startButton != null) {
                        startButton.setBackgroundResource(R.drawable.brewprint_button_start);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop_auto_get_timer();
    }

    /**
     * Splits seconds into mm:ss with integer division, for example 125 gives "02:05". Minutes are
     * not capped, so 3725 gives "62:05".
     */
    private void updateTimerText(int total_seconds) {
        int minutes = total_seconds / 60;
        int seconds = total_seconds % 60;
        String cur_time = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

        try {
            dispTimerText(cur_time);
        } catch (Exception e) {

        }
    }

    /**
     * Turns scale key presses into UpdateTimerStartPauseEvent posts, which this fragment handles
     * itself while registered. timestart posts false (run), timestop and timepause both post true
     * (pause), and other keys or data types are ignored.
     */
    @Subscribe
    public void onEvent(ScaleDataEvent event) {
        if (event.get_data_type() == ScaleDataEvent.DATA_TYPE_KEY) {
            int keyval = event.getKeyVal();
            if (keyval == ScaleProtocol.ESCALE_KEY_EVENT.e_keyevent_timestart.ordinal()) {
                EventBus.getDefault().post(new UpdateTimerStartPauseEvent(false));
            } else if (keyval == ScaleProtocol.ESCALE_KEY_EVENT.e_keyevent_timestop.ordinal() || keyval == ScaleProtocol.ESCALE_KEY_EVENT.e_keyevent_timepause.ordinal()) {
                EventBus.getDefault().post(new UpdateTimerStartPauseEvent(true));
            }
        }
    }

    @Subscribe
    public void onEvent(UpdateTimerValueEvent updateTimerValueEvent) {
        // The value is whole seconds; for example 42 becomes 420 tenths for the state machine and
        // shows as "00:42".
        int updatedSeconds = updateTimerValueEvent.sec;

        CommLogger.logv(TAG, "UpdateTimerValueEven=" + updateTimerValueEvent.sec);
        // setCurrentTenths takes tenths of a second, as the scale's timer reports them.
        mTimerStateMachine.setCurrentTenths(updatedSeconds * 10);

        updateTimerText(updatedSeconds);
    }

    /**
     * Sets the state and the button image together, so the image always matches the state the
     * event picked.
     */
    @Subscribe
    public void onEvent(UpdateTimerStartPauseEvent updateTimerStartPauseEvent) {
        if (updateTimerStartPauseEvent.if_pause == true) {
            mTimerStateMachine.setStatePause();
            setStartDrawStart();
        } else {
            mTimerStateMachine.setStateStart();
            setStartDrawStop();
        }
    }

    /**
     * Gets the scale's timer report, records its tenths, then settles the machine state against
     * the scale's paused flag.
     */
    @Subscribe
    public void onEvent(UpdateTimerEvent updateTimerEvent) {
        boolean if_paused = updateTimerEvent.if_paused;
        int curr_tenths = updateTimerEvent.currTenths;

        int round_curr_time = 0;

        mTimerStateMachine.setCurrentTenths(curr_tenths);

        int cur_state = mTimerStateMachine.getTimerState();

        // A paused time rounds down, for example 127 tenths gives 12 s. A running time adds 3
        // tenths first, so 127 gives 13 s and 126 gives 12 s, which lets the display lead slightly
        // while the timer counts up.
        if (if_paused == true) {
            round_curr_time = curr_tenths / 10;
        } else {
            round_curr_time = (curr_tenths + 3) / 10;
        }

        // Each branch maps the scale's reported pause flag onto the current machine state.
        // RemoteStartToStopping ignores the update. Any state not listed simply adopts the scale's
        // paused or running status.
        switch (cur_state) {
            // A stop that has reached zero: shows the time and ends in the stopped state once the
            // scale reports paused.
            case TimerStateMachine.mTimerStateRemoteStartToStopped:
                updateTimerText(round_curr_time);
                mTimerStateMachine.setCurrTime(round_curr_time);

                //when timer return to zero and remote reply to "pause", it must be stopped
                if (if_paused) {
                    mTimerStateMachine.setStateStop();
                    setStartDrawStart();
                } else {
                    setStartDrawStop();
                }
                break;

            case TimerStateMachine.mTimerStateRemoteStartToStopping:
                break;

            // RemoteStarted, RemotePaused and the default case all follow the scale directly,
            // showing the rounded time and taking on its paused or running state.
            case TimerStateMachine.mTimerStateRemoteStarted:
                if (if_paused == true) {
                    updateTimerText(round_curr_time);
                    mTimerStateMachine.setCurrTime(round_curr_time);
                    mTimerStateMachine.setStatePause();
                    setStartDrawStart();
                } else {
                    updateTimerText(round_curr_time);
                    mTimerStateMachine.setCurrTime(round_curr_time);
                    mTimerStateMachine.setStateStart();
                    setStartDrawStop();
                }
                break;

            case TimerStateMachine.mTimerStateRemoteStarting:
                // While RemoteStarting waits for the scale to start, a still-paused reply re-sends the
                // start command instead of changing state.
                if (if_paused == true) {
                    mTimerStateMachine.sendSetStart();
                } else {
                    //remote is running again, confirm the start
                    mTimerStateMachine.confirmRemoteStarted();
                }
                break;

            case TimerStateMachine.mTimerStateRemotePaused:
                if (if_paused == true) {
                    updateTimerText(round_curr_time);
                    mTimerStateMachine.setStatePause();
                    mTimerStateMachine.setCurrTime(round_curr_time);
                    setStartDrawStart();
                } else {
                    updateTimerText(round_curr_time);
                    mTimerStateMachine.setCurrTime(round_curr_time);
                    mTimerStateMachine.setStateStart();
                    setStartDrawStop();
                }
                break;

            case TimerStateMachine.mTimerStateRemotePausing:
                // While RemotePausing waits for a pause, a still-running reply re-sends the pause
                // command.
                if (if_paused == true) {
                    //remote is paused, confirm the pause
                    mTimerStateMachine.confirmRemotePaused();
                } else {
                    mTimerStateMachine.sendSetPause();
                }
                break;

            case TimerStateMachine.mTimerStateRemotePauseToStopped:
                updateTimerText(round_curr_time);
                mTimerStateMachine.setCurrTime(round_curr_time);

                if (if_paused == true) {
                    setStartDrawStart();
                } else {
                    mTimerStateMachine.setStateStart();
                    setStartDrawStop();
                }
                break;

            // The stop is confirmed only when the rounded time is 0. Until then the machine stays
            // in stopping, so a later report checks again.
            case TimerStateMachine.mTimerStateRemotePauseToStopping:
                if (round_curr_time == 0) {
                    //remote has returned to zero, confirm the stop
                    mTimerStateMachine.confirmRemoteStopped();
                } else {
                    mTimerStateMachine.setStateStopping();
                }
                break;

            // After reset of a running remote timer: if the scale shows 0 tenths or is paused,
            // start is sent again and the machine waits in starting; otherwise the scale is
            // running and the machine goes straight to started.
            case TimerStateMachine.mTimerStateRemoteRestarting:
                if (updateTimerEvent.currTenths == 0 || if_paused == true) {
                    mTimerStateMachine.sendSetStart();
                    mTimerStateMachine.setStateStarting();
                } else {
                    mTimerStateMachine.setStateStart();
                }
                break;

            default:
                if (if_paused == true) {
                    updateTimerText(round_curr_time);
                    mTimerStateMachine.setCurrTime(round_curr_time);
                    mTimerStateMachine.setStatePause();
                    setStartDrawStart();
                } else {
                    updateTimerText(round_curr_time);
                    mTimerStateMachine.setCurrTime(round_curr_time);
                    mTimerStateMachine.setStateStart();
                    setStartDrawStop();
                }
                break;
        }
    }

    public void setHandler(Handler handler) {
        mainActivityHandler = handler;
    }

    /**
     * Binds the views and wires the start, reset and tare buttons. onCreateView calls it before
     * the state machine and mSetting exist, which is safe because these are used only inside the
     * click listeners.
     */
    public void initViews(View vw) {

        // With no stored background the layout is left as it is; otherwise the image is shown
        // under a cover view.
        Bitmap mBitmap = PictureHelper.getBackgroundImage(getActivity());
        if (mBitmap == null) {
            Log.d(TAG, "bitmap is null");
        } else {
            ImageView mImageView = (ImageView) vw.findViewById(R.id.bg_imageview);
            View coverView = vw.findViewById(R.id.remote_scale_bg_cover_view);
            if(mImageView!=null)
            {
                coverView.setVisibility(View.VISIBLE);
                coverView.setBackgroundColor(Integer.MAX_VALUE);
                mImageView.setImageBitmap(mBitmap);
            }
            else
            {
                coverView.setVisibility(View.INVISIBLE);
            }
        }

        disconnect_parent = (RelativeLayout) vw.findViewById(R.id.p1_connect_scale_container_parent);

        unitTextView = (TextView) vw.findViewById(R.id.failed);

        timerText = (TextView) vw.findViewById(R.id.p1_timer_text);
        TypefaceUtil.setTimeAndWeightTextFont(getContext(), timerText);

        startButton = (ImageView) vw.findViewById(R.id.p1_button_start);

        resetButton = (Button) vw.findViewById(R.id.p1_button_reset);

        //check if the language is japanese, if it is, make the button text more smaller
        if ("ja".equalsIgnoreCase(getResources().getConfiguration().locale.getLanguage())) {
            resetButton.setTextSize(11);
        }

        // Local states switch at once with no command. Remote states change the image first, enter
        // an in-between state and send a command; UpdateTimerEvent then confirms or retries it.
        View.OnClickListener toggleStartClicked = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                    // States not listed, such as RemoteStartToStopped or RemoteRestarting, leave the timer unchanged.
                    switch (mTimerStateMachine.getTimerState()) {
                        case TimerStateMachine.mTimerStateLocalStopped:
                            mTimerStateMachine.setStateStart();
                            setStartDrawStop();
                            break;

                        case TimerStateMachine.mTimerStateLocalStarted:
                            mTimerStateMachine.setStatePause();
                            setStartDrawStart();
                            break;

                        case TimerStateMachine.mTimerStateLocalPaused:
                            mTimerStateMachine.setStateStart();
                            setStartDrawStop();
                            break;

                        case TimerStateMachine.mTimerStateRemoteStartToStopping:
                        case TimerStateMachine.mTimerStateRemotePausing:
                        case TimerStateMachine.mTimerStateRemotePauseToStopping:
                            setStartDrawStop();
                            mTimerStateMachine.setStateStarting();
                            mTimerStateMachine.sendSetStart();
                            break;

                        case TimerStateMachine.mTimerStateRemoteStarted:
                        case TimerStateMachine.mTimerStateRemoteStarting:
                            setStartDrawStart();
                            mTimerStateMachine.setStatePausing();
                            mTimerStateMachine.sendSetPause();
                            break;

                        case TimerStateMachine.mTimerStateRemotePaused:
                        case TimerStateMachine.mTimerStateRemotePauseToStopped:
                        case TimerStateMachine.mTimerStateRemoteOfflineToOnline:
                            setStartDrawStop();
                            mTimerStateMachine.setStateStarting();
                            mTimerStateMachine.sendSetStart();
                            break;
                    }
                // Runs on every click, whatever the state, so the current page is remembered for
                // the next onCreateView.
                mSetting.setLastRemoteScale(mPager.getCurrentItem());
            }
        };

        startButton.setOnClickListener(toggleStartClicked);

        View.OnClickListener resetButtonClicked = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The pop is posted 100 ms later on lock_handler, on the main thread, so the stack
                // empties shortly after a burst of clicks.
                lock_reset_stack.push(true);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!lock_reset_stack.isEmpty()) {
                            lock_reset_stack.pop();
                        }
                    }
                };
                lock_handler.postDelayed(runnable, 100);

                    // This handler posts no scale command itself. A local running timer shows
                    // 00:00 and stays started, a local paused timer stops, a remote running timer
                    // goes to restarting and a remote paused one to stopping; any other state only
                    // pushes the stack entry.
                    switch (mTimerStateMachine.getTimerState()) {
                        case TimerStateMachine.mTimerStateLocalStarted:
                            dispTimerText("00:00");

                            mTimerStateMachine.setStateStart();
                            setStartDrawStop();
                            break;

                        case TimerStateMachine.mTimerStateLocalPaused:
                            dispTimerText("00:00");
                            mTimerStateMachine.setStateStop();
                            break;


                        case TimerStateMachine.mTimerStateRemoteStarted:
                        case TimerStateMachine.mTimerStateRemoteStarting:
                            dispTimerText("00:00");
                            mTimerStateMachine.setStateRestarting();
                            break;

                        case TimerStateMachine.mTimerStateRemotePaused:
                        case TimerStateMachine.mTimerStateRemotePausing:
                            dispTimerText("00:00");
                            mTimerStateMachine.setStateStopping();
                            break;
                    }
            }
        };

        resetButton.setOnClickListener(resetButtonClicked);

        weightText = (TextView) vw.findViewById(R.id.p1_weight_text);
        weightText.setText("----");
        TypefaceUtil.setTimeAndWeightTextFont(getContext(), weightText);

        tareButton = (Button) vw.findViewById(R.id.p1_button_tare);

        // Tare is sent only while if_connected is true; otherwise a short toast says there is no
        // connection.
        tareButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (if_connected) {
                    bus.post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_TARE.ordinal()));
                } else {
                    toaster(getResources().getString(R.string.no_connection));
                }
            }
        });

        rl_battery = (RelativeLayout) vw.findViewById(R.id.p1_battery_panel);
        // The battery panel starts hidden and nothing here shows it again.
        rl_battery.setVisibility(View.INVISIBLE);

        batteryTextView = (TextView) vw.findViewById(R.id.p1_battery);
    }

    public void toaster(String msg) {

        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * synchronized orders only the posting of the Runnable; the text is set later on the UI
     * thread.
     */
    public synchronized void dispWeight(final String wt) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    weightText.setText(String.valueOf(wt));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the timer text only while disconnected, since when connected the scale's timer
     * events drive the text.
     */
    @Subscribe
    public void onEvent(UpdateTimerTextEvent event) {
        if (!if_connected) {
            dispTimerText(event.time);
        }
    }
    
    private void dispTimerText(final String timeVal) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (timerText != null) {
                        timerText.setText(timeVal);
                    }

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Both branches pass the new connection flag to the state machine; the null check covers
     * events arriving before onCreateView has built it.
     */
    @Subscribe
    public void onEvent(ScaleConnectionEvent connectEvent) {
        if (!connectEvent.isConnected()) {
            if_connected = false;
            if(mTimerStateMachine != null) {
                mTimerStateMachine.setConnectionState(if_connected);
            }

        } else {
            if_connected = true;

            // Only protocol version 2 connections are asked for their sound setting.
            if (connectEvent.getProtocolVersion() == 2) {
                EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.GET_SOUND_ONOFF.ordinal()));
            }

            if(mTimerStateMachine != null) {
                mTimerStateMachine.setConnectionState(if_connected);
            }
        }
    }

    /**
     * Speaks a weight once readings settle. Readings of 0.01 or less are ignored. A jump of more
     * than 0.05 from the last reading clears the list and the last spoken text. After the ninth
     * close reading the average is formatted and the list cleared. For example, nine readings near
     * 12.0 g average to "12.0", which is spoken unless it equals the last spoken text.
     */
    private void processTTS(float weight, int unit) {
        // Returns at once when voice is off or speech is still going, so readings arriving during
        // speech are dropped and not queued.
        if (!mSetting.getVoice()) return;
        if (mTTS.isSpeaking()) return;

        if (weight > 0.01) {
            if (mWeightArray == null) {
                mWeightArray = new ArrayList<Float>();
            }
            // The first reading after a clear only seeds the list, so at least nine readings are
            // needed before anything is spoken.
            if (mWeightArray.size() == 0) {
                mWeightArray.add(weight);
            } else {
                float last = mWeightArray.get(mWeightArray.size() - 1);
                if (Math.abs(last - weight) > 0.05f) { //when the diff is big
                    mLastSpeechText = null;
                    mWeightArray.clear();
                }
                mWeightArray.add(weight);

                if (mWeightArray.size() > 8) {
                    float sum = 0;
                    for (Float weightVal : mWeightArray) {
                        sum += weightVal;
                    }
                    float weightVal = sum / mWeightArray.size();
                    String text = "";

                    if (unit == GRAM) {
                        // Without a Locale this follows the device locale, so the spoken decimal
                        // separator may differ from the shown weight.
                        text = String.format("%.1f", weightVal);
                    } else {
                        text = String.format("%.3f", weightVal);
                    }
                    mWeightArray.clear();

                    if (text.equalsIgnoreCase(mLastSpeechText)) {
                        //the same
                        return;
                    }
                    mLastSpeechText = text;
                    // QUEUE_FLUSH drops any speech still queued, though speaking is already ruled
                    // out at the top of the method.
                    mTTS.speak(mLastSpeechText, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
    }

    private String mLastSpeechText = null;

    /**
     * Any weight reading marks the scale as connected, even without a ScaleConnectionEvent.
     */
    @Subscribe
    public void onEvent(WeightEvent weightEvent) {
        if_connected = true;

        if(mTimerStateMachine!=null) {
            mTimerStateMachine.setConnectionState(if_connected);
        }

        double weightVal = weightEvent.weight.getValue();

        int unit = weightEvent.weight.getUnit();

        String weightStr = "";

        if (unit == GRAM) {
            // Locale.US keeps a period as the decimal separator on every device, for example 12.34
            // gives "12.3" in grams and "12.340" in other units.
            weightStr = String.format(Locale.US, "%.1f", weightVal);
        } else {
            weightStr = String.format(Locale.US, "%.3f", weightVal);
        }
        dispWeight(weightStr);

        // Set directly, not through runOnUiThread, so this line depends on the event arriving on
        // the main thread.
        unitTextView.setText(weightEvent.weight.getUnitText());

        processTTS((float) weightVal, unit);
    }

    /**
     * Does nothing when the activity is gone or finishing, so a late call cannot reach a closing
     * screen.
     */
    private void setMainActivityTitle(CharSequence title) {

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null || mainActivity.isFinishing()) {
            return;
        }
        mainActivity.setTextTitle(title);
    }
}

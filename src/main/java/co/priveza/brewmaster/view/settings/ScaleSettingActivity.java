/*
 * Lists nearby Bluetooth LE scales and, once one is connected, shows its settings (name, battery,
 * auto-off timer, weight unit, upper limit, beep) in a header above the list. While the screen is
 * resumed, device-found broadcasts from the scale service feed the list adapter, and tapping a row
 * posts a connect or disconnect command on EventBus. Connection events, handled on the main
 * thread, update the connected address and name, the header and footer, and restart scanning after
 * a disconnect. Setting reports from the scale arrive as update events that fill the header rows
 * through runOnUiThread. Beep switch touches send a delayed sound command and briefly lock out
 * incoming beep reports.
 */
package co.priveza.brewmaster.view.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.Brewmaster;
import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.PrivezaLeDevice;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.utils.Logger;
import co.priveza.brewmaster.view.BaseActivity;
import co.priveza.brewmaster.view.widget.SettingAlertListDialog;
import co.priveza.communications.scaleService.ScaleCommunicationService;
import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEvent;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEventType;
import co.priveza.communications.scaleevent.ScaleConnectionEvent;
import co.priveza.communications.scaleevent.ScaleSettingUpdateEvent;
import co.priveza.communications.scaleevent.ScaleSettingUpdateEventType;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScaleSettingActivity extends BaseActivity {

    private final static String TAG = "ScaleSettingActivity";
    /**
     * The default bus is the same instance that EventBus.getDefault() returns elsewhere in this
     * class, so posts through either reach the same subscribers.
     */
    private final EventBus mBus = EventBus.getDefault();
    private ListView mListView;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * Null while no scale is connected. getView and onItemClick compare it with each row's address
     * to pick the "Connected" label and to choose between connecting and the disconnect dialog.
     */
    private String mConnectedLeDeviceAddress = null;
    /**
     * Taken from the connected Bluetooth device. Its prefix decides whether the upper-limit row is
     * shown or clickable and which limit array setUpperLimit reads.
     */
    public String mConnectedLeDeviceName = null;
    private ProgressDialog mProgressDialog;
    private CountDownTimer mCountDownTimer;
    /**
     * Cached connection state. It changes only in onEventMainThread, and only when an event
     * reports a different state, which triggers a header refresh and footer update.
     */
    private boolean mIsConnected = false;
    private SettingPreference mSetting;
    private AlertDialog mChangeScaleNameDialog;
    private Handler mSwitchHandler = new Handler();
    /**
     * True from a finger-down on the beep switch until 1200 ms after release. While it is set,
     * onEvent drops EVENT_BEEP reports so they cannot flip the switch under the user's finger.
     */
    private boolean mIsSwitchLocked = false;
    private final int mSwitchLockDur = 1200;
    /**
     * Delay between release and the sound command. Example: a release at t=0 sends the command at
     * 100 ms and clears the lock at 1200 ms.
     */
    private final int mDelayBeepCommandDur = 100;
    private Runnable mDelayBeepCmdRunnable;

    private LinearLayout mScale_List_Header;
    private LinearLayout mScale_List_Footer;
    private ScaleCommunicationService mService;

    private TextView mInfo_Select_Scale;
    private LinearLayout mInfo_Scale_Connected;
    private LinearLayout mInfoScaleNameContainer, mInfoAutoOffTimerContainer, mInfoWeightUnitContainer, mInfoUpperLimitContainer;
    private TextView mInfoScaleName;
    private TextView mInfoBattery;
    private TextView mInfoAutoOffTimer;
    private TextView mInfoWeightUnit;
    private TextView mInfoUpperLimit;
    private Switch mInfoBeepSwitch;
    private LinearLayout mListViewHeaderContainer;

    /**
     * Starts this screen from any activity with a plain intent and no extras.
     */
    public static final void goScaleSetting(Activity activity){
        Intent intent = new Intent(activity, ScaleSettingActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_scale_setting;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.scale_setting_page_title);

        mSetting = new SettingPreference(this);

        mListView = (ListView) findViewById(R.id.scale_setting_list);
        // Inflated with the list as parent but not attached, so the list's layout params apply.
        // addHeaderView then attaches the header.
        mScale_List_Header = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_scale_setting_info_header,mListView,false);
        mScale_List_Footer = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_scale_setting_info_footer,mListView,false);

        // The header is added as not selectable, so it takes list position 0 and does not fire
        // item clicks.
        mListView.addHeaderView(mScale_List_Header,null,false);
        mInfo_Select_Scale = mScale_List_Header.findViewById(R.id.Info_Select_Scale);
        mInfo_Scale_Connected = mScale_List_Header.findViewById(R.id.Info_Scale_Connected);
        mInfoScaleName = mScale_List_Header.findViewById(R.id.Info_Scale_Name);
        mInfoScaleNameContainer = mScale_List_Header.findViewById(R.id.Info_Scale_Name_Container);


        mInfoBattery = mScale_List_Header.findViewById(R.id.Info_Battery);
        mInfoAutoOffTimer = mScale_List_Header.findViewById(R.id.Info_Auto_Off_Timer);
        mInfoAutoOffTimerContainer = mScale_List_Header.findViewById(R.id.Info_Auto_Off_Timer_Container);
        mInfoWeightUnit = mScale_List_Header.findViewById(R.id.Info_Weight_Unit);
        mInfoWeightUnitContainer = mScale_List_Header.findViewById(R.id.Info_Weight_Unit_Container);
        mInfoUpperLimit = mScale_List_Header.findViewById(R.id.Info_Upper_Limit);
        mInfoUpperLimitContainer = mScale_List_Header.findViewById(R.id.Info_Upper_Limit_Container);
        mInfoBeepSwitch = mScale_List_Header.findViewById(R.id.Info_Beep_Switch);

        mInfoScaleNameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameEditDialog();
            }
        });
        mInfoAutoOffTimerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertListDialog(SettingAlertListDialog.TYPE_AUTO_OFF_TIME);
            }
        });
        mInfoUpperLimitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper limit is only offered once a connected device name is known and not
                // for CINCO names. Before a connection the click does nothing.
                if(mConnectedLeDeviceName == null){return;}
                if(TextUtils.isEmpty(mConnectedLeDeviceName)){return;}
                if(mConnectedLeDeviceName.startsWith("CINCO")){
                    return;
                }
                showAlertListDialog(SettingAlertListDialog.TYPE_CAPACITY);
            }
        });
        mInfoWeightUnitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertListDialog(SettingAlertListDialog.TYPE_WEIGHT_UNIT);
            }
        });

        // Returns false so the Switch still handles the touch and toggles itself. Each finger-down
        // cancels any pending command, so quick repeated taps send only one command, based on the
        // last release.
        mInfoBeepSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mIsSwitchLocked = true;
                        mSwitchHandler.removeCallbacks(mDelayBeepCmdRunnable);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The runnable reads isChecked when it runs, not at release time, so it
                        // sends whatever state the switch holds 100 ms after the last release.
                        mDelayBeepCmdRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (mInfoBeepSwitch.isChecked()) {
                                    EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_SOUND_ONOFF.ordinal(), ScaleCommandType.set_sound_on_off.ON.ordinal()));

                                } else {
                                    EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_SOUND_ONOFF.ordinal(), ScaleCommandType.set_sound_on_off.OFF.ordinal()));
                                }
                            }
                        };
                        mSwitchHandler.postDelayed(mDelayBeepCmdRunnable,mDelayBeepCommandDur);

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                mIsSwitchLocked = false;
                            }
                        };
                        // Every release posts its own unlock, so the lock ends 1200 ms after a
                        // release.
                        mSwitchHandler.postDelayed(r,mSwitchLockDur);
                        break;
                }
                return false;
            }
        });

        // The adapter is also the item-click listener, so list contents and tap handling share its
        // device list.
        mLeDeviceListAdapter = new LeDeviceListAdapter(LayoutInflater.from(this));
        mListView.setAdapter(mLeDeviceListAdapter);

        mListView.setOnItemClickListener(mLeDeviceListAdapter);

        // The service can be absent. mIsConnected then stays false and the screen starts in its
        // not-connected layout.
        mService = ((Brewmaster)getApplication()).getScaleCommunicationService();
        if(mService != null){
            mIsConnected = mService.isConnected();
        }

        Logger.d(this,"OnCreate: num: "+ mLeDeviceListAdapter.getCount() + ", connected: " + mIsConnected);

        // Sets the header to match the initial connection state and, if connected, asks the scale
        // for its current settings.
        updateScaleInformation();
        updateListFooter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The receiver is registered and scanning started on each resume. onPause stops the scan and
     * unregisters, so the two calls must stay paired.
     */
    @Override
    protected void onResume(){
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ScaleCommunicationService.ACTION_DEVICE_FOUND);
        registerReceiver(mReceiver,filter);

        startScanDevice();
    }

    @Override 
    protected void onPause(){
        super.onPause();

        ScaleCommunicationService scaleCommunicationService = ((Brewmaster)(getApplication())).getScaleCommunicationService();
        if(scaleCommunicationService != null){
            scaleCommunicationService.stopScan();
        }

        unregisterReceiver(mReceiver);
    }

    @Override 
    protected void onDestroy(){
        // A progress dialog still showing at destruction would leak its window, so it is dismissed
        // before the superclass tears down.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Does nothing when the application has no scale service.
     */
    private void startScanDevice(){
        ScaleCommunicationService scaleCommunicationService = ((Brewmaster)(getApplication())).getScaleCommunicationService();
        if(scaleCommunicationService != null){
            scaleCommunicationService.startScan();
        }
    }

    /**
     * Each found device is added to the adapter, or has its RSSI refreshed if already listed. The
     * list is then redrawn and the footer re-evaluated. A missing RSSI extra reads as 0.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch(action){
                case ScaleCommunicationService.ACTION_DEVICE_FOUND:

                    BluetoothDevice device = intent.getParcelableExtra(ScaleCommunicationService.EXTRA_DEVICE);
                    int rssi = intent.getIntExtra(ScaleCommunicationService.EXTRA_RSSI, 0);

                    mLeDeviceListAdapter.addDevice(new PrivezaLeDevice(device, rssi));
                    mLeDeviceListAdapter.notifyDataSetChanged();

                    Logger.d(this,"Device Found: num: "+ mLeDeviceListAdapter.getCount() + ", connected: " + mIsConnected);

                    updateListFooter();
                    break;

            }
        }
    };

    /**
     * When connected, posts four requests (sound, auto-off time, battery, capacity). The scale's
     * answers come back as ScaleSettingUpdateEvent and are handled by onEvent. It also switches
     * between the "select a scale" hint and the connected-info block.
     */
    private void updateScaleInformation(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(mIsConnected){

                    mBus.post(new ScaleCommandEvent(ScaleCommandType.command_id.GET_SOUND_ONOFF.ordinal()));
                    mBus.post(new ScaleCommandEvent(ScaleCommandType.command_id.GET_AUTO_OFF_TIME.ordinal()));
                    mBus.post(new ScaleCommandEvent(ScaleCommandType.command_id.GET_BATT.ordinal()));
                    mBus.post(new ScaleCommandEvent(ScaleCommandType.command_id.GET_CAPACITY.ordinal()));

                    mInfo_Select_Scale.setVisibility(View.GONE);
                    mInfo_Scale_Connected.setVisibility(View.VISIBLE);
                }else{
                    mInfo_Select_Scale.setVisibility(View.VISIBLE);
                    mInfo_Scale_Connected.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The footer is the empty-list view. It is shown only when the adapter has no devices and no
     * scale is connected. Example: 0 devices and not connected adds it; the first found device
     * removes it.
     */
    private void updateListFooter(){
        int itemCount = mLeDeviceListAdapter.getCount();
        if(itemCount != 0 || mIsConnected){
            Logger.d(this,"update footer remove:" + itemCount +", "+ mIsConnected);
            mListView.removeFooterView(mScale_List_Footer);
        }else{
            Logger.d(this,"update footer add:" + itemCount +", "+ mIsConnected);
            mListView.addFooterView(mScale_List_Footer,null,false);
        }
    }


    /**
     * Runs on the main thread, so the views and dialogs below can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScaleConnectionEvent event) {
        if(event != null){

            boolean connected = event.isConnected();

            Logger.d(this,"Connected Event :" + connected);

            if(connected){
                // A successful connection ends the connecting state: the progress dialog is
                // dismissed and the 45-second timeout is cancelled.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }

                // With no prior address, the connected device is added with RSSI -1, so it appears
                // in the list even if no scan result reported it.
                if(mConnectedLeDeviceAddress == null){
                    mLeDeviceListAdapter.addDevice(new PrivezaLeDevice(event.getBluetoothDevice(),-1));
                    Logger.d(this,"Connected Event connected :" + mLeDeviceListAdapter.getCount());
                }

                // The address set here drives the "Connected" row label and is the key for the
                // saved scale name.
                mConnectedLeDeviceAddress = event.getAddr();
                mConnectedLeDeviceName = event.getBluetoothDevice().getName();

                // CINCO and PYXIS scales have no editable upper limit, so the row is hidden. The
                // click handler also refuses CINCO names. A device whose name is not known yet has
                // a null name and keeps the row.
                if(mConnectedLeDeviceName != null && (mConnectedLeDeviceName.startsWith("CINCO") || mConnectedLeDeviceName.startsWith("PYXIS"))){
                    mInfoUpperLimitContainer.setVisibility(View.GONE);
                }else{
                    mInfoUpperLimitContainer.setVisibility(View.VISIBLE);
                }

            }else{

                // After a disconnect nothing is connected. The rename dialog is closed because
                // renaming needs a connected address.
                mConnectedLeDeviceAddress = null;
                mConnectedLeDeviceName = null;

                if(mChangeScaleNameDialog != null) mChangeScaleNameDialog.dismiss();
            }

            mLeDeviceListAdapter.notifyDataSetChanged();
            if(mConnectedLeDeviceAddress != null){
                // The header name comes from SettingPreference, keyed by the connected address.
                mInfoScaleName.setText(mSetting.getScaleName(mConnectedLeDeviceAddress));
            }


            // Only a change of state refreshes the header, re-requests settings and updates the
            // footer. A repeated event with the same state only redraws rows. After a disconnect,
            // scanning restarts so scales show up again.
            if(mIsConnected != connected){
                Logger.d(this,"Connected Event connection change from " + mIsConnected + " to " + connected);
                mIsConnected = connected;
                updateScaleInformation();
                updateListFooter();
                if(!connected){
                    startScanDevice();
                }

            }
        }
    }


    /**
     * Caches the two row text views on a recycled row through setTag, so getView skips
     * findViewById on reuse.
     */
    static class ViewHolder {
        TextView title;
        TextView subTitle;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.scale_setting_list_item_title);
            subTitle = (TextView) view.findViewById(R.id.scale_setting_list_item_subtitle);
        }
    }

    private class LeDeviceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

        private ArrayList<PrivezaLeDevice> mLeDevices;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter(LayoutInflater inflator){
            super();
            mLeDevices = new ArrayList<>();
            mInflator = inflator;
        }

        /**
         * Duplicates are detected with PrivezaLeDevice equality. A known device keeps its existing
         * entry and only its RSSI is refreshed. The list is then re-sorted by PrivezaLeDevice's own
         * ordering, so positions can change on every scan result.
         */
        public void addDevice(PrivezaLeDevice leDevice){
            if(!mLeDevices.contains(leDevice)){
                mLeDevices.add(leDevice);
            }else{
                int idx =  mLeDevices.indexOf(leDevice);
                mLeDevices.get(idx).rssi = leDevice.rssi;
            }

            Collections.sort(mLeDevices);
        }

        /**
         * The position is an index into the sorted device list, not a ListView position, which
         * also counts the header.
         */
        public PrivezaLeDevice getDevice(int position){
            return mLeDevices.get(position);
        }


        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mLeDevices.get(position);
        }

        /**
         * Ids are just positions, and addDevice re-sorts the list, so an id does not stay with one
         * device across updates.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.layout_scale_setting_list_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PrivezaLeDevice device = mLeDevices.get(position);

            // The title is the name stored for the device's address.
            String name = mSetting.getScaleName(device.address);
            viewHolder.title.setText(name);
            // Example: the row whose address equals the connected one reads "Connected". Any other
            // row with rssi -60 reads "RSSI: -60".
            viewHolder.subTitle.setText(TextUtils.equals(device.address, mConnectedLeDeviceAddress) ? "Connected" : "RSSI: " + device.rssi );

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //set connection

            PrivezaLeDevice device = (PrivezaLeDevice)(mListView.getItemAtPosition(position));

            // Tapping any device other than the connected one posts a connect command. Tapping the
            // connected one asks before disconnecting.
            if(!TextUtils.equals(mConnectedLeDeviceAddress,device.address)) {
                //Not Connected
                mBus.post(new ScaleConnectionCommandEvent(ScaleConnectionCommandEventType.connection_command.CONNECT.ordinal(), device.address));
                // One progress dialog is reused across attempts. It is closed by a connected event
                // or by the timeout below.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(ScaleSettingActivity.this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage(getString(R.string.scale_setting_connecting));
                }
                mProgressDialog.show();
                // A 45 000 ms timeout with an empty tick. Only onFinish matters: it closes the
                // dialog if no connection arrived, skipping the work once the activity is
                // destroyed.
                mCountDownTimer = new CountDownTimer(45 * 1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (isDestroyed()) {
                            return;
                        }
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                }.start();

            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(ScaleSettingActivity.this);
                builder.setTitle(getString(R.string.scale_setting_disconnect_scale));
                builder.setMessage(getString(R.string.scale_setting_disconnect_scale_details,mSetting.getScaleName(mConnectedLeDeviceAddress)));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends a disconnect for the tapped row's address, which equals the
                        // connected address checked above.
                        EventBus.getDefault().post(new ScaleConnectionCommandEvent(ScaleConnectionCommandEventType.connection_command.DISCONNECT.ordinal(), device.address));
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel),null);
                builder.create().show();
            }

        }
    }

    /**
     * The code is an index into the auto-off string array. Codes outside 0..length-1 are ignored.
     * Example: code 2 shows the third entry.
     */
    private void setAutoOffTimer(int auto_off_code){

        final String[]  offTimeArry = getResources().getStringArray(R.array.scale_setting_autotimer_array);
        if(auto_off_code>=0 && auto_off_code<offTimeArry.length)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInfoAutoOffTimer.setText(offTimeArry[auto_off_code]);
                }
            });
    }

    /**
     * Changes the switch only when its state differs from the reported one.
     */
    private void setBeep(final boolean if_on){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(if_on){
                    if(!mInfoBeepSwitch.isChecked()) mInfoBeepSwitch.setChecked(true);
                }else{
                    if(mInfoBeepSwitch.isChecked()) mInfoBeepSwitch.setChecked(false);
                }
            }
        });
    }

    /**
     * Formats with no decimals and a percent sign. Example: 87.6 becomes "88%".
     */
    private void setBattery(float value){
        final String batt = String.format("%.0f%%",value);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInfoBattery.setText(batt);
            }
        });
    }

    /**
     * The unit code indexes the unit string array. It is also written to SettingPreference, so the
     * reported unit is saved beyond this screen.
     */
    private void setUnit(int unit_code){
        final String[] unitArray = getResources().getStringArray(R.array.scale_setting_unit_array);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInfoWeightUnit.setText(unitArray[unit_code]);
                SettingPreference settingPreference = new SettingPreference(ScaleSettingActivity.this);
                settingPreference.setWeightUnit(unit_code);
            }
        });
    }

    /**
     * Returns early while the connected name is null or empty. The name prefix picks the array:
     * CINCO or ACAIAC, PEARLS, or the default. Example: a "PEARLS" scale reporting code 1 shows
     * the second entry of the pearls array.
     */
    private void setUpperLimit(final int capacity_code){

        if(TextUtils.isEmpty(mConnectedLeDeviceName)) return;

        final String[] limitArray;
        if(mConnectedLeDeviceName.startsWith("CINCO") || mConnectedLeDeviceName.startsWith("ACAIAC")){
            limitArray = getResources().getStringArray(R.array.cinco_scale_setting_upperlimit_array);
        }else if (mConnectedLeDeviceName.startsWith("PEARLS")){
            limitArray = getResources().getStringArray(R.array.pearls_setting_upperlimit_array);
        }else{
            limitArray = getResources().getStringArray(R.array.scale_setting_upperlimit_array);
        }

        final String limit = limitArray[capacity_code];

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInfoUpperLimit.setText(limit);
            }
        });
    }

    /**
     * Uses EventBus's default POSTING mode, so it runs on whichever thread posted the event. That
     * is why each setter hands its view update to runOnUiThread. Beep reports are dropped while
     * the switch is locked; other types are always applied.
     */
    @Subscribe
    public void onEvent(ScaleSettingUpdateEvent event){
        int type =event.get_type();
        if(type == ScaleSettingUpdateEventType.event_type.EVENT_BEEP.ordinal() && !mIsSwitchLocked){
            int value = (int)(event.get_val());
            if(value == ScaleSettingUpdateEventType.event_sound_on_off.ON.ordinal()){
                setBeep(true);
            }else if(value == ScaleSettingUpdateEventType.event_sound_on_off.OFF.ordinal()){
                setBeep(false);
            }
        }else if(type == ScaleSettingUpdateEventType.event_type.EVENT_AUTO_OFF_TIME.ordinal()){
            int value = (int)event.get_val();
            setAutoOffTimer(value);
        }else if(type == ScaleSettingUpdateEventType.event_type.EVENT_BATTERY.ordinal()){
            float value = event.get_val();
            setBattery(value);
        }else if(type == ScaleSettingUpdateEventType.event_type.EVENT_UNIT.ordinal()) {
            int value = (int) event.get_val();
            setUnit(value);
        }else if(type == ScaleSettingUpdateEventType.event_type.EVENT_CAPACITY.ordinal()) {
            int value = (int) event.get_val();
            setUpperLimit(value);
        }
    }

    /**
     * Shows the list dialog for the given setting type.
     */
    private void showAlertListDialog(int dialog_type){
        SettingAlertListDialog settingAlertListDialog = new SettingAlertListDialog(this,dialog_type);
        settingAlertListDialog.show();
    }

    /**
     * The current name appears both as a label and as the hint. In the shown code, a new name is
     * only saved to SettingPreference under the connected address and shown in the header. Empty
     * input, or no connected address, leaves the name unchanged.
     */
    private void showNameEditDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.change_scale_name_dialog,null);
        builder.setView(dialogView);

        TextView textView = (TextView) dialogView.findViewById(R.id.current_scale_name);

        textView.setText(getString(R.string.scale_setting_current_name) + " " + mInfoScaleName.getText().toString());

        final EditText editText = (EditText) dialogView.findViewById(R.id.change_scale_name_edit_text);
        editText.setHint(mInfoScaleName.getText().toString());

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!editText.getText().toString().isEmpty()){
                    if(!TextUtils.isEmpty(mConnectedLeDeviceAddress)) {
                        mSetting.setScaleName(mConnectedLeDeviceAddress, editText.getText().toString());
                        mInfoScaleName.setText(editText.getText().toString());
                    }
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        // Kept in a field so a disconnect event can close the dialog.
        mChangeScaleNameDialog = builder.create();
        mChangeScaleNameDialog.show();
    }
}

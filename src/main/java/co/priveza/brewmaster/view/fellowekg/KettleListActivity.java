/*
 * Lists kettles found over Bluetooth LE and lets the user choose one as the default kettle, which
 * is saved in SettingPreference. On resume it shows a progress dialog and starts a 12-second
 * countdown that hides it. It then posts an EventBus command asking for FELLOW mode and registers
 * a receiver for device-found broadcasts from ScaleCommunicationService. On pause it reverses each
 * of these and posts NORMAL mode. Each found device goes into the inner adapter, which drops
 * duplicates, sorts the list and checks the row whose name matches mKettleName; tapping a row
 * sets, replaces or clears that choice.
 */
package co.priveza.brewmaster.view.fellowekg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.PrivezaLeDevice;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.utils.Utils;
import co.priveza.brewmaster.view.BaseActivity;
import co.priveza.communications.events.ModeEvent;
import co.priveza.communications.scaleService.ScaleCommunicationService;
import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class KettleListActivity extends BaseActivity {

    private static final String TAG = KettleListActivity.class.getSimpleName();

    // Hides the progress dialog after 12 seconds.
    private static final long SCAN_PERIOD = 12000;

    /**
     * Name of the default kettle, reread from preferences on every resume and changed by row taps.
     * Null or empty means no kettle is chosen, and then no row shows a check mark.
     */
    private String mKettleName;
    private SettingPreference mSettingPreference;

    private LeDeviceListAdapter mLeDeviceListAdapter;
    private ListView mListView;

    // Progress Dialog
    private ProgressDialog mProgressDialog;

    /**
     * A new timer is built in each onResume. onPause and the receiver cancel it, and the receiver
     * can rely on it being non-null because the receiver is registered only after the timer is
     * created.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Only logs the ModeEvent and changes no state.
     */
    @Subscribe
    public void onEvent(ModeEvent event) {
        Log.d(TAG, "onEvent: " + event);
    }

    /**
     * The intent filter holds only ACTION_DEVICE_FOUND, so that is the only action that reaches
     * this receiver.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case ScaleCommunicationService.ACTION_DEVICE_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(ScaleCommunicationService.EXTRA_DEVICE);
                    // A missing RSSI extra is read as 0.
                    int rssi = intent.getIntExtra(ScaleCommunicationService.EXTRA_RSSI, 0);
                    PrivezaLeDevice privezaDevice = new PrivezaLeDevice(device, rssi);
                    mLeDeviceListAdapter.addDevice(privezaDevice);
                    mLeDeviceListAdapter.notifyDataSetChanged();

                    // The first device found ends the waiting state early. For later devices this
                    // call does nothing, because mProgressDialog is already null.
                    hideProgress();
                    mCountDownTimer.cancel();
                    break;
            }
        }
    };


    public static final void goKettleList(Activity activity) {
        activity.startActivity(new Intent(activity, KettleListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is hidden here because the layout's own title TextView shows the screen name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView textView = findViewById(R.id.title);
        textView.setText(R.string.fellow_select);

        mListView = (ListView) findViewById(R.id.listview);
        mLeDeviceListAdapter = new LeDeviceListAdapter(LayoutInflater.from(this));
        mListView.setAdapter(mLeDeviceListAdapter);
        // The adapter is also the click listener, so taps can update mKettleName and the stored
        // preference directly.
        mListView.setOnItemClickListener(mLeDeviceListAdapter);

        mSettingPreference = new SettingPreference(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves the same as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // showProgress creates a dialog only when none exists, so resuming again does not stack
        // dialogs.
        showProgress();
        // onTick is empty, so only onFinish matters. If no device arrives within 12000 ms, the
        // dialog is hidden and the list stays empty.
        mCountDownTimer = new CountDownTimer(SCAN_PERIOD, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                hideProgress();
            }
        };
        mCountDownTimer.start();

        // Reread on each resume so that a default changed elsewhere shows up when the screen
        // returns.
        mKettleName = mSettingPreference.getDefaultKettle();
        // The command and its argument are sent as enum ordinals, so reordering the constants of
        // either enum changes the numbers that are sent.
        EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_SET_MODE.ordinal(),
                ScaleCommandType.set_mode.FELLOW.ordinal()));

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ScaleCommunicationService.ACTION_DEVICE_FOUND);

        // This registration must stay paired with the unregisterReceiver call in onPause, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        KettleListActivity.this.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideProgress();
        // Cancelling stops onFinish from firing after the activity has paused.
        mCountDownTimer.cancel();
        unregisterReceiver(mReceiver);
        // Mirrors onResume and puts the mode back to NORMAL while this screen is not in front.
        EventBus.getDefault().post(new ScaleCommandEvent(ScaleCommandType.command_id.SEND_SET_MODE.ordinal(),
                ScaleCommandType.set_mode.NORMAL.ordinal()));
    }

    private void showProgress() {
        // A null field is the marker for no dialog showing, and hideProgress keeps it that way.
        if (mProgressDialog == null) {
            mProgressDialog = Utils.showProgressDialog(this);
        }
    }

    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_kettle_list;
    }

    /**
     * Holds the found devices in sorted order and handles taps on rows.
     */
    private class LeDeviceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private ArrayList<PrivezaLeDevice> mLeDevices;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter(LayoutInflater inflater) {
            super();
            mLeDevices = new ArrayList<PrivezaLeDevice>();
            mInflator = inflater;
        }

        /**
         * A device already in the list only has its rssi updated, matched through PrivezaLeDevice
         * equality. The list is re-sorted by PrivezaLeDevice's ordering after every add. Callers
         * must call notifyDataSetChanged themselves.
         */
        public void addDevice(PrivezaLeDevice device) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            } else {
                int position = mLeDevices.indexOf(device);
                mLeDevices.get(position).rssi = device.rssi;
            }
            Collections.sort(mLeDevices);
        }

        public PrivezaLeDevice getDevice(int position) {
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

        @Override
        public long getItemId(int position) {
            // The id is just the position, so re-sorting after an add gives a device a different
            // id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.layout_kettle_setting_list_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PrivezaLeDevice device = mLeDevices.get(position);
            viewHolder.title.setText(device.name);

            // The match ignores case, so a stored "Kettle" checks a device named "kettle". If
            // several devices share that name, each of them is checked.
            if (TextUtils.isEmpty(mKettleName)) {
                viewHolder.check.setVisibility(View.INVISIBLE);
            } else {
                if (mKettleName.equalsIgnoreCase(device.name)) {
                    viewHolder.check.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.check.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the tapped device back through the ListView, which gets it from this adapter.
            PrivezaLeDevice device = (PrivezaLeDevice) mListView.getItemAtPosition(position);
            // Three cases apply. If nothing is chosen, the tapped name becomes the default. If the
            // tapped name is the current default, the choice is cleared to null. Otherwise the
            // tapped name replaces the old default. For example, tapping "A" twice saves "A" and
            // then clears it.
            if (TextUtils.isEmpty(mKettleName)) {
                mSettingPreference.setDefaultKettle(device.name);
                mKettleName = device.name;
            } else {
                if (mKettleName.equalsIgnoreCase(device.name)) {
                    mSettingPreference.setDefaultKettle(null);
                    mKettleName = null;
                } else {
                    mSettingPreference.setDefaultKettle(device.name);
                    mKettleName = device.name;
                }
            }

            // Redraws the rows so the check mark moves to match the new mKettleName.
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches each row's title and check views on the row's tag, so recycled rows skip findViewById
     * in getView.
     */
    static class ViewHolder {
        TextView title;
        ImageView check;

        public ViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.kettle_setting_list_item_title);
            check = (ImageView) v.findViewById(R.id.kettle_setting_list_item_check);
        }
    }
}

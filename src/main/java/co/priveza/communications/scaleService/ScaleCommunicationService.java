/*
 * Bound service that owns the Bluetooth LE link to one scale. ScaleCommandEvent and
 * ScaleConnectionCommandEvent arrive on the main thread through onEvent. Commands are encoded by
 * ScaleProtocol, queued, and written one at a time, and only while connected. Connecting runs in a
 * fixed order: connectGatt, then service discovery, then a write to the CCC descriptor; only when
 * that write succeeds is mConnected set, the address saved and the state posted. Every GATT and
 * scan callback re-posts to mMain, and each GATT step checks that its gatt is still mGatt, so
 * callbacks from a closed link are dropped.
 */
package co.priveza.communications.scaleService;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.WeightEvent;
import co.priveza.brewmaster.utils.BusProvider;
import co.priveza.communications.CommLogger;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEvent;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEventType;
import co.priveza.communications.scaleevent.ScaleConnectionEvent;
import co.priveza.communications.scaleevent.ScaleSettingUpdateEvent;
import co.priveza.communications.scaleevent.ScaleSettingUpdateEventType;

import java.util.LinkedList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Scans for scales (or, in FELLOW mode, kettles), keeps the GATT link to one scale, sends it the
 * app's ScaleCommandEvents and posts what it reports. All state is touched on the main thread:
 * GATT callbacks are handed over to it.
 */
public class ScaleCommunicationService extends Service {
    private static final String TAG = "ScaleCommService";

    public static final String ACTION_DEVICE_FOUND = "co.priveza.scale.service.ACTION_DEVICE_FOUND";
    public static final String EXTRA_DEVICE = "co.priveza.scale.service.EXTRA_DEVICE";
    public static final String EXTRA_RSSI = "co.priveza.scale.service.EXTRA_RSSI";

    /**
     * The address saved after each successful connect, which autoConnect reads back.
     */
    private static final String PREFS = "scale_service";
    private static final String KEY_LAST_ADDRESS = "last_address";

    public class LocalBinder extends Binder {
        public ScaleCommunicationService getService() {
            return ScaleCommunicationService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final BusProvider mBus = BusProvider.getInstance();

    private BluetoothAdapter mAdapter;
    private BluetoothLeScanner mScanner;
    /**
     * True while FELLOW mode is on; onDeviceFound then reports kettles instead of scales.
     */
    private boolean mKettleScan = false;

    private BluetoothGatt mGatt;
    private BluetoothDevice mDevice;
    private String mAddress;
    /**
     * This becomes true only after notifications are enabled, not when the link comes up, and
     * onData ignores frames until then.
     */
    private boolean mConnected = false;
    private BluetoothGattCharacteristic mCommandChar;
    /**
     * Frames waiting to be written, oldest first; mWriting is true while one write awaits its
     * callback.
     */
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();
    private boolean mWriting = false;
    /**
     * A value of -1 means the unit is unknown, so the next weight always posts a unit update.
     */
    private int mLastUnit = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager, mAdapter stays null and canUseBluetooth refuses every scan
        // and connect.
        mAdapter = manager == null ? null : manager.getAdapter();
        mBus.register(this);
        // The service connects to the last scale on creation when auto-connect is on.
        autoConnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mBus.unregister(this);
        // Unlike disconnect, closeGatt posts no connection state during teardown.
        stopScan();
        closeGatt();
        super.onDestroy();
    }

    public boolean isConnected() {
        return mConnected;
    }

    // ---- scanning ----

    private boolean canUseBluetooth(boolean scan) {
        // Connecting needs only an adapter that is enabled; scanning also needs the location
        // permission.
        if (mAdapter == null || !mAdapter.isEnabled()) {
            return false;
        }
        // The app targets SDK 30: scanning needs the location permission that Settings asks for.
        return !scan || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports each scale found (each kettle while in FELLOW mode) as ACTION_DEVICE_FOUND.
     */
    public void startScan() {
        // Any running scan is stopped first, so only one scan uses mScanCallback.
        stopScan();
        if (mConnected) {
            // A screen that scans (Settings > select scale) learns of the scale already connected,
            // and of its unit from the next weight.
            mLastUnit = -1;
            // The state is posted even when Bluetooth is off, so the screen still shows the
            // connected scale.
            postConnectionState();
        }
        if (!canUseBluetooth(true)) {
            CommLogger.logv(TAG, "scan: Bluetooth off or not permitted");
            return;
        }
        mScanner = mAdapter.getBluetoothLeScanner();
        if (mScanner != null) {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // No filters are given, so every advertiser is reported and onDeviceFound does the
            // filtering.
            mScanner.startScan(null, settings, mScanCallback);
        }
    }

    public void stopScan() {
        if (mScanner != null) {
            if (mAdapter.isEnabled()) {
                mScanner.stopScan(mScanCallback);
            }
            mScanner = null;
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(result);
                }
            });
        }
    };

    private void onDeviceFound(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // The name comes from the advertisement, falling back to the device's cached name.
        String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
        boolean wanted = mKettleScan ? ScaleProtocol.isKettle(name)
                : ScaleProtocol.isScale(name, record == null ? null : record.getServiceUuids());
        // A null mScanner means the scan stopped after this result was queued, so the result is
        // dropped.
        if (!wanted || mScanner == null) {
            return;
        }
        Intent intent = new Intent(ACTION_DEVICE_FOUND);
        // Limiting the broadcast to this package keeps it inside the app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DEVICE, result.getDevice());
        intent.putExtra(EXTRA_RSSI, result.getRssi());
        sendBroadcast(intent);
    }

    // ---- connection ----

    private void autoConnect() {
        String last = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_LAST_ADDRESS, null);
        // An existing link is kept; auto-connect runs only when it is enabled and an address was
        // saved.
        if (!mConnected && last != null && new SettingPreference(this).getAutoConnect()) {
            connect(last);
        }
    }

    private void connect(String address) {
        if (address == null || !canUseBluetooth(false)) {
            CommLogger.logv(TAG, "connect: Bluetooth off, not permitted or no address");
            return;
        }
        // Any earlier link is closed first, which posts a disconnected state if it was up.
        disconnect();
        mDevice = mAdapter.getRemoteDevice(address);
        mAddress = address;
        // Passing false for autoConnect makes a direct connect over the LE transport. Every step
        // after this arrives in mGattCallback.
        mGatt = mDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void disconnect() {
        boolean was = mConnected;
        closeGatt();
        if (was) {
            // The state is posted only when a live link ended, not when a connect that never
            // finished is abandoned.
            postConnectionState();
        }
    }

    private void closeGatt() {
        if (mGatt != null) {
            mGatt.disconnect();
            // close releases the client. After this the old gatt no longer equals mGatt, so its
            // late callbacks return early.
            mGatt.close();
            mGatt = null;
        }
        // A pending write and any queued frames are discarded with the link.
        mConnected = false;
        mCommandChar = null;
        mWriteQueue.clear();
        mWriting = false;
    }

    private void postConnectionState() {
        mBus.post(new ScaleConnectionEvent(mConnected, mAddress, mDevice, ScaleProtocol.PROTOCOL_VERSION));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    // Callbacks from a gatt that has since been replaced or closed are ignored.
                    if (gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A dropped link (or a failed connect) ends this GATT.
                        disconnect();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(ScaleProtocol.SERVICE_UUID);
                    // A stale gatt, or a device without the scale service, ends the link.
                    if (gatt != mGatt || service == null) {
                        disconnect();
                        return;
                    }
                    BluetoothGattCharacteristic data = service.getCharacteristic(ScaleProtocol.DATA_UUID);
                    mCommandChar = service.getCharacteristic(ScaleProtocol.COMMAND_UUID);
                    BluetoothGattDescriptor ccc = data == null ? null : data.getDescriptor(ScaleProtocol.CCC_DESCRIPTOR_UUID);
                    // setCharacteristicNotification only enables notifications locally; the CCC
                    // write is what tells the scale to send them.
                    if (mCommandChar == null || ccc == null || !gatt.setCharacteristicNotification(data, true)) {
                        disconnect();
                        return;
                    }
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The result of this write arrives in onDescriptorWrite, which completes the
                    // connect.
                    gatt.writeDescriptor(ccc);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    // A link that is already connected is left as is, so a second descriptor
                    // callback does not repeat the connect steps.
                    if (gatt != mGatt || mConnected) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        disconnect();
                        return;
                    }
                    mConnected = true;
                    mLastUnit = -1;
                    // apply saves the address asynchronously; autoConnect reads it back later.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_LAST_ADDRESS, mAddress).apply();
                    postConnectionState();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        // The flag is cleared whatever the status, so the queue keeps moving after
                        // a failed write.
                        mWriting = false;
                        writeNext();
                    }
                }
            });
        }

        // The overload that receives the value is called on newer Android versions and the other
        // one on older versions; both feed onData.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onData(gatt, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onData(gatt, characteristic.getValue());
        }
    };

    private void onData(final BluetoothGatt gatt, byte[] value) {
        // The bytes are copied on the callback thread, so the frame decoded later on the main
        // thread can't be changed by a later notification.
        final byte[] frame = value == null ? null : value.clone();
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != mGatt || !mConnected) {
                    return;
                }
                // decode returns an empty list for a bad or unknown frame, so such a frame posts
                // nothing.
                for (Object event : ScaleProtocol.decode(frame)) {
                    // The unit is reported by the weight stream; its changes go to the settings.
                    if (event instanceof WeightEvent && ((WeightEvent) event).weight.getUnit() != mLastUnit) {
                        // For example, weights in unit 0 followed by one in unit 1 post a single
                        // unit update with the value 1.
                        mLastUnit = ((WeightEvent) event).weight.getUnit();
                        mBus.post(new ScaleSettingUpdateEvent(ScaleSettingUpdateEventType.event_type.EVENT_UNIT.ordinal(), mLastUnit));
                    }
                    // The unit update is posted before the weight that revealed it.
                    mBus.post(event);
                }
            }
        });
    }

    /**
     * GATT takes one write at a time; the next goes out when the scale acknowledges the last.
     */
    private void writeNext() {
        // Nothing is sent while a write is pending or before the command characteristic is known.
        if (mWriting || mWriteQueue.isEmpty() || mGatt == null || mCommandChar == null) {
            return;
        }
        mWriting = true;
        // poll takes the oldest frame, so commands reach the scale in the order they were posted.
        mCommandChar.setValue(mWriteQueue.poll());
        mCommandChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!mGatt.writeCharacteristic(mCommandChar)) {
            // When the stack refuses the write, mWriting is cleared so a later writeNext can send
            // again.
            mWriting = false;
        }
    }

    // ---- bus ----

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScaleCommandEvent event) {
        if (event.command == ScaleCommandType.command_id.GET_CONNECTION_STATE.ordinal()) {
            // The state is answered here and never sent to the scale.
            postConnectionState();
            return;
        }
        if (event.command == ScaleCommandType.command_id.SEND_SET_MODE.ordinal()) {
            // FELLOW makes the scan report kettles; leaving it ends that scan.
            boolean kettles = event.param == ScaleCommandType.set_mode.FELLOW.ordinal();
            // A mode command also goes on to the scale below when connected.
            if (kettles) {
                mKettleScan = true;
                startScan();
            } else if (mKettleScan) {
                mKettleScan = false;
                stopScan();
            }
        }
        // While disconnected, commands are dropped, not kept for later. For example, setting
        // FELLOW mode queues A5 04 01 02 07.
        if (mConnected) {
            mWriteQueue.add(ScaleProtocol.encodeCommand(event.command, event.param));
            writeNext();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScaleConnectionCommandEvent event) {
        if (event.command == ScaleConnectionCommandEventType.connection_command.CONNECT.ordinal()) {
            // A null address or Bluetooth that is off makes connect log and return.
            connect(event.address);
        } else if (event.command == ScaleConnectionCommandEventType.connection_command.DISCONNECT.ordinal()) {
            disconnect();
        } else if (event.command == ScaleConnectionCommandEventType.connection_command.AUTO_CONNECT.ordinal()) {
            // The saved address is tried only if no link is up.
            autoConnect();
        }
    }
}

// Stand-in for the Bluetooth LE scale and kettle devices, played through Robolectric's Bluetooth shadows.
package co.priveza.brewmaster.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scalecommand.ScaleCommandType.command_id;
import co.priveza.communications.scalecommand.ScaleCommandType.set_timer;
import co.priveza.communications.scaleevent.ScaleSettingUpdateEventType.event_type;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the scale and kettle devices. A scale ("PEARLS-1A2B") and a kettle ("EKG-3C4D")
 * advertise on Robolectric's Bluetooth adapter; the scale accepts a GATT connection and speaks
 * ScaleProtocol: it answers every command, keeps its settings, runs its timer, and streams its
 * weight every 200 ms of the main looper's clock. The host puts a load on it, pours a list of
 * weights at 200 ms steps, presses its keys, or drops the link.
 * Install after Bluetooth is on and before the app's service starts: Host.DEVICES.add(ScaleStandIn::install).
 */
public class ScaleStandIn {
    public static final String SCALE_NAME = "PEARLS-1A2B";
    public static final String SCALE_ADDRESS = "C0:FF:EE:1A:2B:01";
    public static final int SCALE_RSSI = -52;
    public static final String KETTLE_NAME = "EKG-3C4D";
    public static final String KETTLE_ADDRESS = "C0:FF:EE:3C:4D:02";
    public static final int KETTLE_RSSI = -61;
    public static final int STEP_MS = 200;
    private static final double G_TO_OZ = 0.0352739619;

    private static ScaleStandIn current;

    // the scale's state, readable by tests
    public double load;          // grams on the platform
    public double tareOffset;
    public int unit;             // set_unit ordinal
    public int mode;             // set_mode ordinal
    public int beep;             // set_sound_on_off ordinal
    public int autoOff = 1;      // auto-off array index
    public int capacity = 0;     // capacity array index
    public int battery = 87;
    public int commandsReceived;
    public int weightsSent;      // 200 ms steps streamed
    private boolean timerRunning;
    private long timerBankMs;
    private long timerStartMs;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinkedList<Double> pourList = new LinkedList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic data;
    private boolean linked;

    public static ScaleStandIn scale() {
        return current;
    }

    /** Creates both devices and starts advertising them. */
    public static void install() {
        dropStaleSubscribers();
        current = new ScaleStandIn();
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice scale = adapter.getRemoteDevice(SCALE_ADDRESS);
        shadowOf(scale).setName(SCALE_NAME);
        BluetoothDevice kettle = adapter.getRemoteDevice(KETTLE_ADDRESS);
        shadowOf(kettle).setName(KETTLE_NAME);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(scale,
                advertisement(SCALE_NAME, ScaleProtocol.SERVICE_UUID), SCALE_RSSI, SystemClock.elapsedRealtimeNanos()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(kettle,
                advertisement(KETTLE_NAME, null), KETTLE_RSSI, SystemClock.elapsedRealtimeNanos()));
        shadowOf(scale).setGattConnectionInterceptor(current::accept);
    }

    /**
     * A new app process starts with an empty bus, but Robolectric keeps the process-wide EventBus
     * between tests: the screens and services of earlier tests' apps would still answer this
     * test's commands (and talk to earlier stand-ins). Before this app's screens and service exist,
     * every screen or service on the bus is such a leftover.
     */
    private static void dropStaleSubscribers() {
        try {
            Field f = EventBus.class.getDeclaredField("typesBySubscriber");
            f.setAccessible(true);
            Map<?, ?> subscribers = (Map<?, ?>) f.get(EventBus.getDefault());
            for (Object s : new ArrayList<>(subscribers.keySet())) {
                if (s instanceof Context || s instanceof Fragment) {
                    EventBus.getDefault().unregister(s);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Advertising data: flags, complete local name, and the 128-bit service UUID if given. */
    private static ScanRecord advertisement(String name, UUID service) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2);
        ad.write(0x01);
        ad.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        if (service != null) {
            ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            b.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
            ad.write(17);
            ad.write(0x07);
            ad.write(b.array(), 0, 16);
        }
        return ScanRecord.parseFromBytes(ad.toByteArray());
    }

    /** A new GATT connection from the app: offer the scale's service and accept. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(ScaleProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(ScaleProtocol.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(ScaleProtocol.CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(ScaleProtocol.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(data);
        service.addCharacteristic(command);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
                // Notifications are on: start streaming.
                linked = true;
                main.post(tick);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                command(c.getValue());
            }
        });
        main.post(() -> shadow.notifyConnection(SCALE_ADDRESS));
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (linked && shadowOf(gatt).isClosed()) {
                linked = false;     // the app closed the link
            }
            if (!linked) {
                return;
            }
            if (!pourList.isEmpty()) {
                load = pourList.poll();
            }
            sendWeight();
            weightsSent++;
            main.postDelayed(this, STEP_MS);
        }
    };

    // ---- host controls ----

    /** Puts a load (grams) on the platform. */
    public void put(double grams) {
        load = grams;
    }

    /** Loads these gram values one per 200 ms step. */
    public void pour(double... grams) {
        for (double g : grams) {
            pourList.add(g);
        }
    }

    /** A key press on the scale: it runs its timer accordingly and reports the press. */
    public void press(ScaleProtocol.ESCALE_KEY_EVENT key) {
        switch (key) {
            case e_keyevent_timestart:
                timer(set_timer.START);
                break;
            case e_keyevent_timepause:
                timer(set_timer.PAUSE);
                break;
            case e_keyevent_timestop:
                timer(set_timer.STOP);
                break;
        }
        notifyApp(ScaleProtocol.EVT_KEY, (byte) key.ordinal(), hi(tenths()), lo(tenths()));
    }

    /** The link drops (scale switched off or out of range). */
    public void drop() {
        linked = false;
        shadowOf(gatt).notifyDisconnection(SCALE_ADDRESS);
    }

    public boolean isLinked() {
        return linked;
    }

    /** The timer in tenths of a second. */
    public int tenths() {
        long ms = timerBankMs + (timerRunning ? SystemClock.uptimeMillis() - timerStartMs : 0);
        return (int) (ms / 100);
    }

    public boolean isTimerRunning() {
        return timerRunning;
    }

    // ---- the scale's side of ScaleProtocol ----

    private void command(byte[] frame) {
        byte[] p = ScaleProtocol.payload(frame);
        if (p == null) {
            return;
        }
        commandsReceived++;
        int value = p.length > 0 ? p[0] : 0;
        switch (command_id.values()[frame[1]]) {
            case SEND_TARE:
                tareOffset = load;
                sendWeight();
                break;
            case SEND_TIMER_COMMAND:
                timer(set_timer.values()[value]);
                sendTimer();
                break;
            case GET_TIMER:
                sendTimer();
                break;
            case SEND_SET_MODE:
                mode = value;
                // fall through: report the mode
            case GET_MODE:
                notifyApp(ScaleProtocol.EVT_MODE, (byte) mode);
                break;
            case SEND_SOUND_ONOFF:
                beep = value;
                // fall through
            case GET_SOUND_ONOFF:
                sendSetting(event_type.EVENT_BEEP, beep);
                break;
            case SEND_AUTO_OFF_TIME:
                autoOff = value;
                // fall through
            case GET_AUTO_OFF_TIME:
                sendSetting(event_type.EVENT_AUTO_OFF_TIME, autoOff);
                break;
            case GET_BATT:
                sendSetting(event_type.EVENT_BATTERY, battery);
                break;
            case SEND_CAPACITY:
                capacity = value;
                // fall through
            case GET_CAPACITY:
                sendSetting(event_type.EVENT_CAPACITY, capacity);
                break;
            case SEND_CHANGE_UNIT:
                unit = value;
                sendWeight();
                break;
            default:
                break;
        }
    }

    private void timer(set_timer action) {
        long now = SystemClock.uptimeMillis();
        if (action == set_timer.START && !timerRunning) {
            timerRunning = true;
            timerStartMs = now;
        } else if (action == set_timer.PAUSE && timerRunning) {
            timerBankMs += now - timerStartMs;
            timerRunning = false;
        } else if (action == set_timer.STOP) {
            timerRunning = false;
            timerBankMs = 0;
        }
    }

    private void sendWeight() {
        double grams = load - tareOffset;
        double value = unit == 0 ? grams : grams * G_TO_OZ;
        int milli = (int) Math.round(value * 1000);
        notifyApp(ScaleProtocol.EVT_WEIGHT, (byte) unit,
                (byte) (milli >> 24), (byte) (milli >> 16), (byte) (milli >> 8), (byte) milli);
    }

    private void sendTimer() {
        notifyApp(ScaleProtocol.EVT_TIMER, (byte) (timerRunning ? 0 : 1), hi(tenths()), lo(tenths()));
    }

    private void sendSetting(event_type type, int value) {
        notifyApp(ScaleProtocol.EVT_SETTING, (byte) type.ordinal(), hi(value), lo(value));
    }

    /** A notification on the data characteristic, as the Bluetooth stack delivers it. */
    private void notifyApp(int type, byte... payload) {
        if (!linked) {
            return;
        }
        byte[] frame = ScaleProtocol.frame(type, payload);
        data.setValue(frame);
        app.onCharacteristicChanged(gatt, data, frame);
    }

    private static byte hi(int v) {
        return (byte) (v >> 8);
    }

    private static byte lo(int v) {
        return (byte) v;
    }
}

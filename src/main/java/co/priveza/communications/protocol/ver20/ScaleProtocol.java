package co.priveza.communications.protocol.ver20;

import android.os.ParcelUuid;

import co.priveza.brewmaster.model.WeightEvent;
import co.priveza.communications.events.ModeEvent;
import co.priveza.communications.events.ScaleDataEvent;
import co.priveza.communications.scalecommand.ScaleCommandType;
import co.priveza.communications.scaleevent.ScaleSettingUpdateEvent;
import co.priveza.communications.scaleevent.UpdateTimerEvent;
import co.priveza.communications.scaleevent.UpdateTimerValueEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scale protocol, version 2.
 *
 * GATT: the scale offers SERVICE_UUID with DATA_UUID (notify; the scale sends on it, notifications
 * are enabled through its CCC descriptor) and COMMAND_UUID (write; the app sends on it).
 *
 * Every packet is one frame: SYNC, type, n, n payload bytes, checksum. The checksum is the sum of
 * type, n and the payload, modulo 256. Numbers are big-endian.
 *
 * App to scale: type = ScaleCommandType.command_id ordinal. The SEND_ commands carry one payload
 * byte, the value ordinal (set_timer, set_mode, set_sound_on_off, set_unit) or array index
 * (auto-off time, capacity); the GET_ commands and SEND_TARE carry none. GET_CONNECTION_STATE
 * never goes to the scale.
 *   e.g. tare: A5 00 00 00; timer pause: A5 01 01 01 03; set mode FELLOW: A5 04 01 02 07.
 *
 * Scale to app:
 *   EVT_WEIGHT  (0x80) unit (0 g, 1 oz), int32 value x 1000 (signed) -> WeightEvent
 *   EVT_TIMER   (0x81) paused (0/1), uint16 tenths of a second -> UpdateTimerEvent
 *   EVT_KEY     (0x82) ESCALE_KEY_EVENT ordinal, uint16 timer tenths at the press
 *                      -> ScaleDataEvent(3, key), UpdateTimerValueEvent(whole seconds)
 *   EVT_SETTING (0x83) ScaleSettingUpdateEventType.event_type ordinal, uint16 value
 *                      -> ScaleSettingUpdateEvent (battery %, sound/auto-off/capacity ordinals)
 *   EVT_MODE    (0x84) set_mode ordinal -> ModeEvent
 *   e.g. 12.5 g: A5 80 05 00 00 00 30 D4 89.
 * The scale answers each GET_ and SEND_ command with the matching report (SEND_CHANGE_UNIT is
 * seen in the weight stream) and streams EVT_WEIGHT every 200 ms.
 */
public class ScaleProtocol {
    public static final int PROTOCOL_VERSION = 2;

    public static final UUID SERVICE_UUID = UUID.fromString("7c3b0001-52f1-4d5e-9a60-2b8e3c4d5f60");
    public static final UUID DATA_UUID = UUID.fromString("7c3b0002-52f1-4d5e-9a60-2b8e3c4d5f60");
    public static final UUID COMMAND_UUID = UUID.fromString("7c3b0003-52f1-4d5e-9a60-2b8e3c4d5f60");
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int SYNC = 0xA5;
    public static final int EVT_WEIGHT = 0x80;
    public static final int EVT_TIMER = 0x81;
    public static final int EVT_KEY = 0x82;
    public static final int EVT_SETTING = 0x83;
    public static final int EVT_MODE = 0x84;

    public enum ESCALE_KEY_EVENT {e_keyevent_timestart, e_keyevent_timestop, e_keyevent_timepause}

    /**
     * The one rule that tells the devices apart: a kettle's name starts with "EKG"; a scale
     * advertises SERVICE_UUID.
     */
    public static boolean isKettle(String name) {
        return name != null && name.startsWith("EKG");
    }

    public static boolean isScale(String name, List<ParcelUuid> advertisedUuids) {
        return !isKettle(name) && advertisedUuids != null
                && advertisedUuids.contains(new ParcelUuid(SERVICE_UUID));
    }

    /**
     * Builds one frame around the payload.
     */
    public static byte[] frame(int type, byte... payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) SYNC;
        f[1] = (byte) type;
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        f[f.length - 1] = checksum(f);
        return f;
    }

    /** The low byte of the sum of type, n and the payload. */
    private static byte checksum(byte[] f) {
        int sum = 0;
        for (int i = 1; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        return (byte) sum;
    }

    /**
     * Returns the payload of a well-formed frame, or null.
     */
    public static byte[] payload(byte[] f) {
        if (f == null || f.length < 4 || (f[0] & 0xFF) != SYNC || (f[2] & 0xFF) != f.length - 4) {
            return null;
        }
        if (checksum(f) != f[f.length - 1]) {
            return null;
        }
        byte[] p = new byte[f.length - 4];
        System.arraycopy(f, 3, p, 0, p.length);
        return p;
    }

    /**
     * Encodes a ScaleCommandEvent's command and value.
     */
    public static byte[] encodeCommand(int command, int param) {
        ScaleCommandType.command_id id = ScaleCommandType.command_id.values()[command];
        if (id.name().startsWith("SEND_") && id != ScaleCommandType.command_id.SEND_TARE) {
            return frame(command, (byte) param);
        }
        return frame(command);
    }

    /**
     * Decodes one frame from the scale into the app's events; a bad or unknown frame gives none.
     */
    public static List<Object> decode(byte[] f) {
        List<Object> events = new ArrayList<>();
        byte[] p = payload(f);
        if (p == null) {
            return events;
        }
        switch (f[1] & 0xFF) {
            case EVT_WEIGHT:
                if (p.length == 5) {
                    int milli = ((p[1] & 0xFF) << 24) | ((p[2] & 0xFF) << 16) | ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
                    events.add(new WeightEvent(milli / 1000.0, p[0]));
                }
                break;
            case EVT_TIMER:
                if (p.length == 3) {
                    events.add(new UpdateTimerEvent(p[0] != 0, u16(p, 1)));
                }
                break;
            case EVT_KEY:
                if (p.length == 3) {
                    events.add(new ScaleDataEvent(ScaleDataEvent.DATA_TYPE_KEY, p[0]));
                    events.add(new UpdateTimerValueEvent(u16(p, 1) / 10));
                }
                break;
            case EVT_SETTING:
                if (p.length == 3) {
                    events.add(new ScaleSettingUpdateEvent(p[0], u16(p, 1)));
                }
                break;
            case EVT_MODE:
                if (p.length == 1) {
                    events.add(new ModeEvent(p[0]));
                }
                break;
        }
        return events;
    }

    private static int u16(byte[] p, int i) {
        return ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
    }
}

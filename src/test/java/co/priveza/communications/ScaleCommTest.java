/*
 * Tests ScaleProtocol's frame encoding and decoding and its name and advert rules for telling a
 * kettle from a scale, then ScaleCommunicationService's scanning and connection state. Protocol
 * checks call static methods directly with frames built by b. Service checks add
 * ScaleStandIn::install to Host.DEVICES, start the app, and drive the service with EventBus
 * command events. They read results from ACTION_DEVICE_FOUND broadcasts, the Recorder subscriber
 * and the ScaleStandIn scale. SettingPreference's auto connect flag and the scale_service
 * preference file steer whether the service reconnects by itself.
 */
package co.priveza.communications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import co.priveza.brewmaster.Brewmaster;
import co.priveza.brewmaster.host.Host;
import co.priveza.brewmaster.host.ScaleStandIn;
import co.priveza.brewmaster.model.SettingPreference;
import co.priveza.brewmaster.model.WeightEvent;
import co.priveza.communications.events.ModeEvent;
import co.priveza.communications.events.ScaleDataEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.ScaleCommunicationService;
import co.priveza.communications.scalecommand.ScaleCommandEvent;
import co.priveza.communications.scalecommand.ScaleCommandType.command_id;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEvent;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEventType.connection_command;
import co.priveza.communications.scaleevent.ScaleConnectionEvent;
import co.priveza.communications.scaleevent.ScaleSettingUpdateEvent;
import co.priveza.communications.scaleevent.UpdateTimerEvent;
import co.priveza.communications.scaleevent.UpdateTimerValueEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ScaleProtocol bytes, the kettle/scale rule, and the service's connection-state rules. */
@RunWith(RobolectricTestRunner.class)
public class ScaleCommTest {

    /**
     * Builds a byte array from int literals. The cast keeps only the low eight bits, so 0xA5 (165)
     * is stored as -91, and values above 0x7F can be written as plain hex.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    @Test
    public void encodesCommands() {
        // Each command id is passed as the enum's ordinal, so the expected arrays depend on the
        // order of command_id. Moving a constant changes the id given to encodeCommand.
        assertArrayEquals(b(0xA5, 0x00, 0x00, 0x00), ScaleProtocol.encodeCommand(command_id.SEND_TARE.ordinal(), 0));
        assertArrayEquals(b(0xA5, 0x01, 0x01, 0x01, 0x03), ScaleProtocol.encodeCommand(command_id.SEND_TIMER_COMMAND.ordinal(), 1));
        assertArrayEquals(b(0xA5, 0x04, 0x01, 0x02, 0x07), ScaleProtocol.encodeCommand(command_id.SEND_SET_MODE.ordinal(), 2));
        assertArrayEquals(b(0xA5, 0x09, 0x00, 0x09), ScaleProtocol.encodeCommand(command_id.GET_BATT.ordinal(), 0));
        assertArrayEquals(b(0xA5, 0x0C, 0x01, 0x01, 0x0E), ScaleProtocol.encodeCommand(command_id.SEND_CHANGE_UNIT.ordinal(), 1));
    }

    @Test
    public void decodesReports() {
        // decode returns a list of events. get(0) takes the first, and the cast states which event
        // type that frame must yield.
        WeightEvent w = (WeightEvent) ScaleProtocol.decode(b(0xA5, 0x80, 0x05, 0x00, 0x00, 0x00, 0x30, 0xD4, 0x89)).get(0);
        assertEquals(12.5, w.weight.getValue(), 1e-9);
        assertEquals(0, w.weight.getUnit());
        w = (WeightEvent) ScaleProtocol.decode(b(0xA5, 0x80, 0x05, 0x01, 0xFF, 0xFF, 0xFE, 0x0C, 0x8E)).get(0);
        assertEquals(-0.5, w.weight.getValue(), 1e-9);
        UpdateTimerEvent t = (UpdateTimerEvent) ScaleProtocol.decode(b(0xA5, 0x81, 0x03, 0x01, 0x00, 0x7B, 0x00)).get(0);
        assertTrue(t.if_paused);
        assertEquals(123, t.currTenths);
        // One key report yields two events: a ScaleDataEvent of data type 3 carrying the
        // timer-start key, then an UpdateTimerValueEvent with sec 3.
        List<Object> key = ScaleProtocol.decode(b(0xA5, 0x82, 0x03, 0x00, 0x00, 0x1E, 0xA3));
        assertEquals(3, ((ScaleDataEvent) key.get(0)).get_data_type());
        assertEquals(ScaleProtocol.ESCALE_KEY_EVENT.e_keyevent_timestart.ordinal(), ((ScaleDataEvent) key.get(0)).getKeyVal());
        assertEquals(3, ((UpdateTimerValueEvent) key.get(1)).sec);
        ScaleSettingUpdateEvent s = (ScaleSettingUpdateEvent) ScaleProtocol.decode(b(0xA5, 0x83, 0x03, 0x02, 0x00, 0x57, 0xDF)).get(0);
        assertEquals(2, s.get_type());
        assertEquals(87f, s.get_val(), 0);
        assertEquals(1, ((ModeEvent) ScaleProtocol.decode(b(0xA5, 0x84, 0x01, 0x01, 0x86)).get(0)).mode);
        // This frame differs from the one before only in its last byte. decode then gives an empty
        // list rather than throwing.
        assertTrue(ScaleProtocol.decode(b(0xA5, 0x84, 0x01, 0x01, 0x87)).isEmpty());   // bad checksum
    }

    @Test
    public void tellsKettleFromScale() {
        // An advert list holding the scale service UUID. isScale needs both a scale name and this
        // list, so a null list or a kettle name gives false.
        List<ParcelUuid> scaleAd = Collections.singletonList(new ParcelUuid(ScaleProtocol.SERVICE_UUID));
        assertTrue(ScaleProtocol.isKettle("EKG-1234"));
        assertFalse(ScaleProtocol.isKettle("PEARLS-1A2B"));
        assertTrue(ScaleProtocol.isScale("PEARLS-1A2B", scaleAd));
        assertFalse(ScaleProtocol.isScale("PEARLS-1A2B", null));
        assertFalse(ScaleProtocol.isScale("EKG-1234", scaleAd));

        // Added before start(), the same order every service test here uses.
        Host.DEVICES.add(ScaleStandIn::install);
        ScaleCommunicationService service = start();
        List<String> found = new ArrayList<>();
        // Each ACTION_DEVICE_FOUND broadcast is recorded as "name rssi". A missing RSSI extra
        // would show as 0.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                found.add(((BluetoothDevice) i.getParcelableExtra(ScaleCommunicationService.EXTRA_DEVICE)).getName()
                        + " " + i.getIntExtra(ScaleCommunicationService.EXTRA_RSSI, 0));
            }
        }, new IntentFilter(ScaleCommunicationService.ACTION_DEVICE_FOUND));
        service.startScan();
        Host.idle();
        // At first only the scale is reported, with RSSI -52.
        assertEquals(Collections.singletonList("PEARLS-1A2B -52"), found);
        // Cleared so that the next assertion sees only broadcasts sent after the mode command.
        found.clear();
        // Without another startScan call, the mode command with value 2 must make the kettle alone
        // show up. The set mode therefore decides which kind of device is reported.
        EventBus.getDefault().post(new ScaleCommandEvent(command_id.SEND_SET_MODE.ordinal(), 2));   // FELLOW
        Host.idle();
        assertEquals(Collections.singletonList("EKG-3C4D -61"), found);
    }

    public static class Recorder {
        public final List<ScaleConnectionEvent> events = new ArrayList<>();

        @Subscribe
        public void on(ScaleConnectionEvent e) {
            events.add(e);
        }

        /**
         * Connection state of the newest recorded event. It throws IndexOutOfBoundsException if
         * nothing has been posted yet.
         */
        boolean last() {
            return events.get(events.size() - 1).isConnected();
        }
    }

    /**
     * Starts the app through Host, then takes the service held by the Brewmaster application, so
     * the test drives the same instance the app uses.
     */
    private static ScaleCommunicationService start() {
        Host.start();
        return ((Brewmaster) RuntimeEnvironment.getApplication()).getScaleCommunicationService();
    }

    @Test
    public void connectionStateRules() {
        Host.DEVICES.add(ScaleStandIn::install);
        ScaleCommunicationService service = start();
        Recorder rec = new Recorder();
        EventBus.getDefault().register(rec);
        EventBus bus = EventBus.getDefault();

        // No Host.idle follows this post, so the service must post its ScaleConnectionEvent during
        // post() itself. Before any connect it reports disconnected.
        bus.post(new ScaleCommandEvent(command_id.GET_CONNECTION_STATE.ordinal()));
        assertFalse(rec.last());
        bus.post(new ScaleConnectionCommandEvent(connection_command.CONNECT.ordinal(), ScaleStandIn.SCALE_ADDRESS));
        Host.idle();
        assertTrue(rec.last());
        assertTrue(service.isConnected());
        // Snapshot of the scale's command count. If it is unchanged after the next query, the
        // service answered from its own state without writing to the scale.
        int traffic = ScaleStandIn.scale().commandsReceived;
        bus.post(new ScaleCommandEvent(command_id.GET_CONNECTION_STATE.ordinal()));
        Host.idle();
        assertTrue(rec.last());
        assertEquals(ScaleStandIn.SCALE_ADDRESS, rec.events.get(rec.events.size() - 1).getAddr());
        // The reply also carries the scale's address and protocol version 2.
        assertEquals(2, rec.events.get(rec.events.size() - 1).getProtocolVersion());
        assertEquals(traffic, ScaleStandIn.scale().commandsReceived);   // answered by the service

        // Losing the link from the scale side must produce a disconnected event and clear
        // isConnected.
        ScaleStandIn.scale().drop();
        Host.idle();
        assertFalse(rec.last());
        assertFalse(service.isConnected());

        // AUTO_CONNECT (the Settings switch) brings the remembered scale back.
        new SettingPreference(RuntimeEnvironment.getApplication()).setAutoConnect(true);
        // AUTO_CONNECT is posted with no address, so the scale it reconnects to is the one from
        // the earlier CONNECT. The setting is switched on just before.
        bus.post(new ScaleConnectionCommandEvent(connection_command.AUTO_CONNECT.ordinal()));
        Host.idle();
        assertTrue(service.isConnected());
        // The default EventBus lives for the whole process, so the recorder is unregistered to
        // stop it from collecting events in later tests.
        bus.unregister(rec);
    }

    @Test
    public void autoConnectsAtStart() {
        // What an earlier run left: auto connect on and the scale it was connected to.
        Context app = RuntimeEnvironment.getApplication();
        new SettingPreference(app).setAutoConnect(true);
        // commit() writes synchronously, so the address is stored before the app starts.
        app.getSharedPreferences("scale_service", Context.MODE_PRIVATE).edit()
                .putString("last_address", ScaleStandIn.SCALE_ADDRESS).commit();
        Host.DEVICES.add(ScaleStandIn::install);
        // Checked right after start() with no Host.idle, so the reconnect must be done by the time
        // start() returns. isLinked confirms it from the scale's side.
        assertTrue(start().isConnected());
        assertTrue(ScaleStandIn.scale().isLinked());
    }
}

/*
 * Holds one immutable report about the scale link: whether it is up, its address, its Bluetooth
 * device and its protocol version. All four are fixed by the constructor and read back only
 * through the getters.
 */
package co.priveza.communications.scaleevent;

import android.bluetooth.BluetoothDevice;

/**
 * The link to the scale came up or went down (or was asked for with GET_CONNECTION_STATE).
 */
public class ScaleConnectionEvent {
    private final boolean connected;
    private final String addr;
    private final BluetoothDevice device;
    private final int protocolVersion;

    /**
     * Nothing here checks the arguments, so the address or device may arrive as null.
     */
    public ScaleConnectionEvent(boolean connected, String addr, BluetoothDevice device, int protocolVersion) {
        this.connected = connected;
        this.addr = addr;
        this.device = device;
        this.protocolVersion = protocolVersion;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getAddr() {
        return addr;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }
}

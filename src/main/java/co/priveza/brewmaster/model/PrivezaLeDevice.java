/*
 * Wraps a scanned Bluetooth LE device's name, address and signal strength. Equality is by address,
 * and the natural order puts the strongest signal first.
 */
package co.priveza.brewmaster.model;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

public class PrivezaLeDevice implements Comparable {

    public final String name;
    public final String address;
    public int rssi;

    public PrivezaLeDevice(BluetoothDevice device, int rssi) {
        this.name = device.getName();
        this.address = device.getAddress();
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrivezaLeDevice))
            return false;
        PrivezaLeDevice device = (PrivezaLeDevice) o;

        return device.address.equals(this.address);
    }

    @Override
    public int compareTo(@NonNull Object o) {
        PrivezaLeDevice d = (PrivezaLeDevice) o;
        // With rssi -40 against -70 this yields -70 - (-40) = -30, so the -40 device sorts first.
        return d.rssi - rssi;
    }

    @Override
    public String toString() {
        return "name: " + name + ", address: " + address + ", rssi: " + rssi;
    }
}

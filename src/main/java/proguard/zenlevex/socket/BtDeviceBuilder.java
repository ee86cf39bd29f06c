/*
 * Collects a device, an optional DeviceInfo and an RSSI, then build passes them to the
 * LeBluetoothDevice constructor. Setters return the builder for chaining, so new
 * BtDeviceBuilder(d).setRssi(-60).build() gives a device with RSSI -60 and a null DeviceInfo.
 */
package proguard.zenlevex.socket;

import android.bluetooth.BluetoothDevice;

import proguard.zenlevex.bond.DeviceInfo;

/**
 * Builds a LeBluetoothDevice. The RSSI is 0 unless set.
 */
public final class BtDeviceBuilder {

    private BluetoothDevice device;

    private DeviceInfo deviceInfo;


    private int rssi;

    public BtDeviceBuilder(BluetoothDevice device) {
        this.device = device;
    }

    public BtDeviceBuilder setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    public BtDeviceBuilder setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    public LeBluetoothDevice build() {
        return new LeBluetoothDevice(device, deviceInfo, rssi);
    }
}

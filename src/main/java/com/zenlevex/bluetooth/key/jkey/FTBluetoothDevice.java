package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothDevice;

/**
 * A key as the app sees it. Two wrappers of the same BluetoothDevice are equal, so a new wrapper
 * finds the scanned entry in ScanedDevMap.
 */
public class FTBluetoothDevice {
    private final BluetoothDevice bluetoothDevice;
    private final int deviceType;
    private final String name;
    private final String version;
    private final int rssi;
    private final String keyType;

    public FTBluetoothDevice(BluetoothDevice bluetoothDevice, int deviceType, String name, String version, int rssi, String keyType) {
        this.bluetoothDevice = bluetoothDevice;
        this.deviceType = deviceType;
        this.name = name;
        this.version = version;
        this.rssi = rssi;
        this.keyType = keyType;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FTBluetoothDevice && bluetoothDevice.equals(((FTBluetoothDevice) o).bluetoothDevice);
    }

    @Override
    public int hashCode() {
        return bluetoothDevice.hashCode();
    }
}

/*
 * Builds an FTBluetoothDevice around a platform BluetoothDevice;
 * FTBluetoothJKey.ftBTKeyComm_Connect uses it to create its connectDevice record.
 */
package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothDevice;

public class FTBluetoothDeviceBuilder {
    private BluetoothDevice device;
    private String name;
    private String version;
    private int rssi;
    private String keyType;
    private int deviceType;

    public FTBluetoothDeviceBuilder(BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
    }

    /**
     * Only the device is assigned in this class, so the other fields reach the constructor as Java
     * defaults: null strings and zero ints.
     */
    public FTBluetoothDevice build() {
        return new FTBluetoothDevice(device, deviceType, name, version, rssi, keyType);
    }
}

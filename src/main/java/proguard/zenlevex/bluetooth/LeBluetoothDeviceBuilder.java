/*
 * Collects arguments for LeBluetoothDevice, whose constructor is package-private, through chained
 * setters, taking the BluetoothDevice up front.
 */
package proguard.zenlevex.bluetooth;

import android.bluetooth.BluetoothDevice;

import proguard.zenlevex.bond.DeviceInfo;
import proguard.zenlevex.le.NameProvider;

/**
 * Unset fields pass to the constructor as null, or 0 for rssi. Each build call returns a new
 * device.
 */
public final class LeBluetoothDeviceBuilder {
    private DeviceInfo deviceType;
    private BluetoothDevice device;
    private int rssi;
    private NameProvider nameProvider;

    public LeBluetoothDeviceBuilder(BluetoothDevice device) {
        this.device = device;
    }

    public LeBluetoothDeviceBuilder setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    public LeBluetoothDeviceBuilder setDeviceType(DeviceInfo deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public LeBluetoothDeviceBuilder setNameProvider(NameProvider nameProvider) {
        this.nameProvider = nameProvider;
        return this;
    }

    public LeBluetoothDevice build() {
        return new LeBluetoothDevice(this.device, this.deviceType, this.rssi, this.nameProvider);
    }
}

package proguard.zenlevex.socket;

import android.bluetooth.BluetoothDevice;

import proguard.zenlevex.bond.DeviceInfo;

/**
 * Builds a LeBluetoothDevice. The timeout is 0 unless set, and it becomes the device's mode.
 */
public final class BtDeviceBuilder {

    private BluetoothDevice device;

    private DeviceInfo deviceInfo;


    private int timeout;

    public BtDeviceBuilder(BluetoothDevice device) {
        this.device = device;
    }

    public BtDeviceBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public BtDeviceBuilder setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    public LeBluetoothDevice build() {
        return new LeBluetoothDevice(device, deviceInfo, timeout);
    }
}

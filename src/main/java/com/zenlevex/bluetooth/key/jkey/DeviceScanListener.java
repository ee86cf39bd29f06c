/*
 * Passes scan events on to an IFTScanCallback, wrapping each found device in an FTBluetoothDevice
 * and storing the pair in ScanedDevMap, where connect retries and the receive timeout look the
 * device up again.
 */
package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothDevice;
import proguard.zenlevex.device.AbstractBluetoothDevice;

class DeviceScanListener implements proguard.zenlevex.scan.ScanListener{
    final FTBluetoothJKey key;
    final IFTScanCallback callback;
    DeviceScanListener(FTBluetoothJKey jKey,IFTScanCallback callback){
        key = jKey;
        this.callback = callback;
    }
    @Override
    public void onScanStarted() {
        callback.onScanStarted();
    }

    @Override
    public void onDeviceFound(AbstractBluetoothDevice device) {
        if (device != null){
            BluetoothDevice bluetoothDevice = device.getDevice();
            FTBluetoothDevice ftBluetoothDevice = new FTBluetoothDeviceBuilder(bluetoothDevice).build();
            // Keys already in the map are not reported again; what counts as a repeat depends on
            // FTBluetoothDevice's equals and hashCode.
            if (key.ScanedDevMap != null && key.ScanedDevMap.containsKey(ftBluetoothDevice)){
                return;
            }
            key.ScanedDevMap.put(ftBluetoothDevice,device);
            callback.onScanDevice(ftBluetoothDevice);
        }
    }

    @Override
    public void onScanFinished() {
        callback.onScanStopped();
    }
}

/*
 * Receives scan start, each device found, and scan stop.
 */
package com.zenlevex.bluetooth.key.jkey;

public interface IFTScanCallback {
    void onScanStarted();

    void onScanDevice(FTBluetoothDevice ftBluetoothDevice);

    void onScanStopped();
}

/*
 * Receives scan start, each reported device and scan end from a ScanStrategy.
 */
package proguard.zenlevex.scan;

import proguard.zenlevex.device.AbstractBluetoothDevice;

public interface ScanListener {
    void onDeviceFound(AbstractBluetoothDevice btDevice);

    void onScanStarted();

    void onScanFinished();
}

/*
 * Reports one filter-matched device on the scanner handler's looper; the listener is read at run
 * time, so a scan released meanwhile drops the device.
 */
package proguard.zenlevex.le;

import proguard.zenlevex.bluetooth.LeBluetoothDevice;

class FilteredFoundTask implements Runnable {
    final LeBluetoothDevice device;
    final LeScanResultCallback owner;

    FilteredFoundTask(LeScanResultCallback owner, LeBluetoothDevice device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public void run() {
        if (this.owner.scanner.listener != null) {
            this.owner.scanner.listener.onDeviceFound(this.device);
        }
    }
}

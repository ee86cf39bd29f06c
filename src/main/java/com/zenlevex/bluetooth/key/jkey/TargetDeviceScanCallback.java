/*
 * Looks for one device by address during a scan, then connects to it with whatever time is left. A
 * match stores the device on the key and stops the scan; the stop event then either starts the
 * connect or reports FIND_DEVICE_FAILED.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

class TargetDeviceScanCallback implements IFTScanCallback{
    final FTBluetoothJKey key;
    final String address;
    final int timeoutSeconds;
    final long startTime;
    final IFTConnectEventCallback callback;
    TargetDeviceScanCallback(FTBluetoothJKey key, String addr, int timeoutSeconds, long startTime, IFTConnectEventCallback callback) {
        this.key = key;
        this.address = addr;
        this.timeoutSeconds = timeoutSeconds;
        this.startTime = startTime;
        this.callback = callback;
    }

    @Override
    public void onScanStarted() {

    }

    @Override
    public void onScanDevice(FTBluetoothDevice device) {
        // The address match is exact, letter case included.
        if (address.equals(device.getBluetoothDevice().getAddress())) {
            key.targetDevice = device;
            key.ftBTKeyComm_StopScan();
        }
    }

    @Override
    public void onScanStopped() {
        if (key.targetDevice != null) {
            // The cast applies to the elapsed milliseconds before the integer division: with
            // timeoutSeconds 10 and 3500 ms spent scanning, 3500/1000 is 3, so the connect gets 7
            // seconds.
            int timeout = timeoutSeconds - (int) (System.currentTimeMillis() - startTime) / 1000;
            FTBtKeyErrCode errCode =  key.ftBTKeyComm_Connect(key.targetDevice, timeout, callback);
            if (errCode != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                callback.onFTBtConnectFail(errCode);
            }
        }else {
            callback.onFTBtConnectFail(FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED);
        }
    }
}

/*
 * Fires when no data arrives in time. It acts only if scheduledFuture is still set, and
 * DataEventListener clears that field on every receive outcome, so only one side reports; it then
 * releases the device stored under connectDevice and reports RECV_DATA_TIMEOUT.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.sdk.utils.Logger;
import proguard.zenlevex.device.AbstractBluetoothDevice;

import java.util.TimerTask;

class RecvTimeoutTask extends TimerTask {
    final FTBluetoothJKey key;
    RecvTimeoutTask(FTBluetoothJKey key){
        this.key = key;
    }
    @Override
    public void run() {
        Logger.debug("ft_log", "数据接收超时");
        if(key.scheduledFuture != null){
            key.scheduledFuture.cancel(true);
            key.scheduledFuture = null;
            AbstractBluetoothDevice device = key.ScanedDevMap.get(key.connectDevice);
            device.release();
            key.mFTRecvDataEventCallback.onRecvFail(key.connectDevice,FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT);
        }
    }
}

/*
 * Closes out a pending receive: each callback cancels the receive timeout, releases the device,
 * then reports data, a broken connection or a receive error to the receive callback.
 * RecvTimeoutTask acts only while scheduledFuture is set, so clearing it first keeps a second
 * outcome from being reported.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import proguard.zenlevex.device.AbstractBluetoothDevice;
import proguard.zenlevex.device.DataListener;

class DataEventListener implements DataListener {
    final FTBluetoothJKey key;
    DataEventListener(FTBluetoothJKey key){
        this.key =key;
    }
    @Override
    public void onDataReceived(AbstractBluetoothDevice device, byte[] recvData, int recvLen) {
        if (key.scheduledFuture != null){
            key.scheduledFuture.cancel(true);
            key.scheduledFuture = null;
        }
        device.release();
        // The report names key.connectDevice rather than the device argument, and passes recvLen
        // along with the array.
        key.mFTRecvDataEventCallback.onRecvData(key.connectDevice, recvData, recvLen);
    }

    @Override
    public void onDisconnected(AbstractBluetoothDevice device) {
        if (key.scheduledFuture != null){
            key.scheduledFuture.cancel(true);
            key.scheduledFuture = null;
        }
        device.release();
        key.mFTRecvDataEventCallback.onRecvFail(key.connectDevice,FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN);
    }

    @Override
    public void onConnected(AbstractBluetoothDevice device) {
        if (key.scheduledFuture != null){
            key.scheduledFuture.cancel(true);
            key.scheduledFuture = null;
        }
        device.release();
        key.mFTRecvDataEventCallback.onRecvFail(key.connectDevice,FTBtKeyErrCode.FT_BTkey_RECV_DATA_ERR);
    }
}

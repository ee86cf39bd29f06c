/*
 * Turns connection-state events from the Bluetooth layer into the key's connect callbacks and
 * keeps the key's shared connection fields in step. On connect, the pending timeout is cancelled,
 * the service profile match is recorded, and a ConnectTask thread does the permission check and
 * the connected report. On disconnect, a disconnect flagged by ConnectTimeoutTask is reported as a
 * timeout and a plain one as disconnected, while a connect failure is retried through ScanedDevMap
 * as long as reConnectTimes allows.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.GattUuids;
import com.zenlevex.bluetooth.sdk.utils.Logger;
import proguard.zenlevex.bluetooth.LeBluetoothDevice;
import proguard.zenlevex.bond.ConnectionState;
import proguard.zenlevex.bond.DisconnectReason;
import proguard.zenlevex.device.AbstractBluetoothDevice;
import proguard.zenlevex.device.StateListener;

class ConnectStateListener implements StateListener{
    final FTBluetoothJKey key;
    ConnectStateListener(FTBluetoothJKey key){
        this.key = key;
    }
    @Override
    public void onStateChanged(AbstractBluetoothDevice device, ConnectionState state, DisconnectReason reason) {
        // Events with no underlying platform device are ignored before any callback or shared
        // field is touched.
        if(device == null || device.getDevice() == null){
            return;
        }
        switch (state){
            case STATE_CONNECTING:{
                if (key.mFTConnectEventCallback != null){
                    key.mFTConnectEventCallback.onFTBtConnecting(key.connectDevice);
                }
                break;
            }
            case STATE_CONNECTED:{
                if (key.scheduledFuture != null){
                    // Cancels the pending timeout, interrupting it if it is running, and clears
                    // the field so later cancels see nothing pending.
                    key.scheduledFuture.cancel(true);
                    key.scheduledFuture = null;
                }
                // Records whether the discovered services match a known profile. Only an LE device
                // has GATT services; a classic one selects none. It is cleared again on disconnect.
                FTBluetoothJKey.findUUID = device instanceof LeBluetoothDevice && GattUuids.selectServiceProfile(((LeBluetoothDevice)device).getServices());
                // Skipped once a timeout has fired, because the disconnect that ConnectTimeoutTask
                // requested will report the timeout instead.
                if (key.mFTConnectEventCallback != null && !key.isConnectTimeOut) {
                    new Thread(new ConnectTask(this,device)).start();
                }
                // Every successful connect restores the retry budget to two.
                key.reConnectTimes = 2;
                break;
            }
            case STATE_DISCONNECTED:{
                FTBluetoothJKey.findUUID = false;
                if(key.mFTConnectEventCallback != null){
                    if (reason == DisconnectReason.DISCONNECT){
                        if(key.isConnectTimeOut){
                            key.mFTConnectEventCallback.onFTBtConnectFail(FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT);
                            // Cleared after the report, so the next disconnect is treated as
                            // ordinary.
                            key.isConnectTimeOut = false;
                        }else {
                            key.cDevice = null;
                            key.mFTConnectEventCallback.onFTBtDisconnected(key.connectDevice);
                        }
                    }
                    else if (reason == DisconnectReason.CONNECT_FAIL){
                        Logger.debug("ft_log", "CONNECT_FAIL");
                        // With the budget at 2, the first and second failures each retry (2 to 1,
                        // then 1 to 0) and the third is reported; the return skips the reset
                        // below, so the count carries over between attempts.
                        if (key.connectDevice != null && key.reConnectTimes > 0) {
                            Logger.debug("ft_log", "RECONNECT");
                            key.reConnectTimes--;
                            AbstractBluetoothDevice currentDevice = key.ScanedDevMap.get(key.connectDevice);
                            if (currentDevice != null) {
                                currentDevice.connect(FTBluetoothJKey.mContext, key.bluetoothConnCallback);
                                return;
                            }
                        }
                        if (key.scheduledFuture != null){
                            key.scheduledFuture.cancel(true);
                            key.scheduledFuture = null;
                        }
                        key.mFTConnectEventCallback.onFTBtConnectFail(FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED);
                    }
                    key.connectDevice = null;
                    key.reConnectTimes = 2;
                }
                break;
            }
            default:{
                break;
            }
        }
    }
}

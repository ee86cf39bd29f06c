/*
 * Fires when connecting takes too long: it flags the timeout and asks the key to disconnect, so
 * ConnectStateListener reports the resulting disconnect as CONNECT_TIMEOUT.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.util.TimerTask;

class ConnectTimeoutTask extends TimerTask {
    final FTBluetoothJKey key;
    ConnectTimeoutTask(FTBluetoothJKey key){
        this.key = key;
    }
    @Override
    public void run() {
        Logger.debug("ft_log", "连接超时");
        if(key.scheduledFuture != null){
            key.scheduledFuture = null;
        }
        key.isConnectTimeOut = true;
        key.ftBTKeyComm_Disconnect(key.connectDevice);
    }
}

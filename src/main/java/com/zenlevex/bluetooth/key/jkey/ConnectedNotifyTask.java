/*
 * Posted to the main thread by ConnectTask to report the connected device through the key's
 * connect callback.
 */
package com.zenlevex.bluetooth.key.jkey;

class ConnectedNotifyTask implements Runnable{
    final ConnectTask parent;
    ConnectedNotifyTask(ConnectTask parent){
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.listener.key.mFTConnectEventCallback.onFTBtConnected(parent.listener.key.connectDevice);
    }
}

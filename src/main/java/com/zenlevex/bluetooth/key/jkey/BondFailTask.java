/*
 * Posted to the main thread by ConnectTask when the BLE permission check fails; reports a bond
 * failure through the key's connect callback.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

class BondFailTask implements Runnable{
    final ConnectTask parent;
    BondFailTask(ConnectTask parent){
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.listener.key.mFTConnectEventCallback.onFTBtConnectFail(FTBtKeyErrCode.FT_BTkey_BOND_FAILED);
    }
}

/*
 * Receives the connection events of a key: connecting, connected, disconnected, or a failure
 * carrying its error code.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

public interface IFTConnectEventCallback {
    void onFTBtConnecting(FTBluetoothDevice ftBluetoothDevice);

    void onFTBtConnected(FTBluetoothDevice ftBluetoothDevice);

    void onFTBtDisconnected(FTBluetoothDevice ftBluetoothDevice);

    void onFTBtConnectFail(FTBtKeyErrCode result);
}

/*
 * Receives either the reply with its valid length or a failure code for one asynchronous send.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

/**
 * The outcome of one ftBTKeyComm_SendAndRecvAsync call.
 */
public interface IFTRecvDataEventCallback {
    void onRecvData(FTBluetoothDevice ftBluetoothDevice, byte[] recvData, int recvLen);

    void onRecvFail(FTBluetoothDevice ftBluetoothDevice, FTBtKeyErrCode result);
}

/*
 * Declares the public operations of the key library, which FTBluetoothJKey implements: initialize
 * and finalize, scan, connect by scan result or by identifier, disconnect, asynchronous send and
 * receive, environment check, version and language.
 */
package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

import java.util.Locale;

public interface IFTBluetoothKeyInterface {
    /**
     * Values for the dev_type parameter: 3 selects classic Bluetooth and 4 selects BLE.
     */
    final static int FT_COMMTYPE_BT3 = 3;
    final static int FT_COMMTYPE_BT4 = 4;

    FTBtKeyErrCode ftBTKeyComm_Initialize();

    void ftBTKeyComm_Finalize();

    FTBtKeyErrCode ftBTKeyComm_StartScan(int dev_type, int timeout, IFTScanCallback scanCallback);

    void ftBTKeyComm_StopScan();

    FTBtKeyErrCode ftBTKeyComm_Connect(FTBluetoothDevice ftBluetoothDevice, int dwTimeOut, IFTConnectEventCallback connectCallback);

    /**
     * In FTBluetoothJKey, this call starts a scan that looks for the given identifier and returns
     * only whether that scan started.
     */
    FTBtKeyErrCode ftBTKeyComm_ConnectDirectly(int dev_type, String szSN, int dwTimeOut, IFTConnectEventCallback connectCallback);

    FTBtKeyErrCode ftBTKeyComm_Disconnect(FTBluetoothDevice ftBluetoothDevice);

    FTBtKeyErrCode ftBTKeyComm_SendAndRecvAsync(FTBluetoothDevice ftBluetoothDevice,
                                              byte[] sendBuffer,
                                              int SendBufferLen,
                                              int dwTimeout,
                                              IFTRecvDataEventCallback recvDataCallback);

    FTBtKeyErrCode ftBTKeyComm_CheckBtEnv(boolean bEnable);

    String ftBTKeyComm_GetLibVersion();

    void ftBTKeyComm_SetLibLanguage(Locale locale);
}

/*
 * Defines the result codes that the key facade returns to the app and maps the integer codes of
 * the transport layer's FtResult onto them. Several transport results share one facade code, and
 * any code with no mapping becomes FT_BTkey_FAILED.
 */
package com.zenlevex.bluetooth.key;

import proguard.zenlevex.bond.FtResult;

/**
 * Result codes the key facade hands to the app.
 */
public enum FTBtKeyErrCode {
    FT_BTKey_SUCCESS,
    FT_BTKey_ALREADY_CONNECTED,
    FT_BTkey_NOT_INIT,
    FT_BTkey_PARA_ERR,
    FT_BTkey_FIND_DEVICE_FAILED,
    FT_BTkey_NOT_CONNECTED,
    FT_BTkey_CONNECT_FAILED,
    FT_BTkey_CONNECT_TIMEOUT,
    FT_BTkey_BOND_FAILED,
    FT_BTkey_SEND_DATA_FAILED,
    FT_BTkey_MATCH_UUID_FAIL,
    FT_BTkey_RECV_DATA_TIMEOUT,
    FT_BTkey_RECV_DATA_ERR,
    FT_BTkey_CONNECTION_BROKEN,
    FT_BTkey_BT_NOT_SUPPORT,
    FT_BTkey_BT_NOT_ENABLED,
    FT_BTkey_ENABLE_BT_FAILED,
    FT_BTkey_BLE_NOT_SUPPORT,
    FT_BTkey_FAILED;

    /**
     * Turns the code of an FtResult into the matching constant; an unknown code is FT_BTkey_FAILED.
     */
    public static FTBtKeyErrCode mapErrorCode(int code) {
        // Searches FtResult for the value that carries this code. For example, 9 matches
        // FT_SEND_DATA_FAIL and gives FT_BTkey_SEND_DATA_FAILED, while 42 matches nothing and the
        // loop ends.
        for (FtResult result : FtResult.values()) {
            if (result.getCode() == code) {
                switch (result) {
                    case FT_SUCCESS:
                        return FT_BTKey_SUCCESS;
                    case FT_INVALID_PARAMETER:
                        return FT_BTkey_PARA_ERR;
                    case FT_BT_NOT_CONNECTED:
                        return FT_BTkey_NOT_CONNECTED;
                    case FT_SEND_DATA_FAIL:
                    // A failure to open notifications is reported to the app as a send failure.
                    case FT_OPEN_NOTIFY_FAIL:
                        return FT_BTkey_SEND_DATA_FAILED;
                    case FT_BT_NOT_SUPPORT:
                        return FT_BTkey_BT_NOT_SUPPORT;
                    case FT_BT_NOT_ENABLED:
                        return FT_BTkey_BT_NOT_ENABLED;
                    case FT_ENABLE_BT_FAIL:
                        return FT_BTkey_ENABLE_BT_FAILED;
                    case FT_BLE_NOT_SUPPORT:
                        return FT_BTkey_BLE_NOT_SUPPORT;
                    // FT_FAILED, code 1, lands here; since the shown codes are distinct, the loop
                    // finds no other match and returns FT_BTkey_FAILED.
                    default:
                        break;
                }
            }
        }
        return FT_BTkey_FAILED;
    }
}

/*
 * Reports whether the phone has a Bluetooth adapter that is switched on, as an FtResult, and
 * whether it supports Bluetooth Low Energy, as a boolean.
 */
package com.zenlevex.bluetooth.sdk.bluetoothutil;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import proguard.zenlevex.bond.FtResult;

/**
 * 检测当前设备蓝牙支持状态
 */
public class BluetoothChecker {
    /**
     * 判断当前设备是否支持蓝牙以及蓝牙是否已开启
     *
     * @return 当前设备蓝牙支持状态
     */
    public static FtResult getBluetoothState() {

        FtResult result;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter is reported as not supported, so isEnabled is never called on it.
        if (bluetoothAdapter == null) {
            result = FtResult.FT_BT_NOT_SUPPORT;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                result = FtResult.FT_BT_NOT_ENABLED;
            } else {
                result = FtResult.FT_SUCCESS;
            }
        }
        return result;
    }

    /**
     * 判断当前设备是否支持BLE
     *
     * @return 当前设备是否支持BLE
     */
    @SuppressLint("InlinedApi")
    public static boolean isBleSupported(Context context) {
        // Both conditions must hold; below API 18 the feature flag is never queried.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                //判断是否支持BLE
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

}

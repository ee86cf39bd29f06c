/*
 * Tells whether the app holds location permission, counting it as held wherever Android's runtime
 * permission checks do not apply.
 */
package com.zenlevex.bluetooth.sdk.bluetoothutil;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import com.zenlevex.bluetooth.sdk.utils.Logger;

public class LocationPermissionChecker {

    /**
     * 检查是位置权限是否授予
     * @param context 上下文
     * @return true ：授予
     */
    public static boolean checkLocationPermission(Context context) {
        // Before API 23, permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int sdkVersion = context.getApplicationInfo().targetSdkVersion;
            // An app targeting below API 23 keeps install-time grants even on newer devices, so it
            // also counts as granted.
            if (sdkVersion >= Build.VERSION_CODES.M) {
                PackageManager pm = context.getPackageManager();
                // Both coarse and fine location must be granted; if either is denied, the method
                // logs a warning and returns false.
                if (pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_DENIED
                        || pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                    Logger.warn("ContentValues", "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION 权限未授予");
                    return false;
                }
            }
        }
        return true;
    }

}

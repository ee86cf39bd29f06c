/*
 * Keeps a single static ScanStrategy and routes scan requests to it, choosing ClassicScanner or
 * LeScanner from the DeviceInfo.
 */
package proguard.zenlevex.scan;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.util.List;

import proguard.zenlevex.bond.DeviceInfo;
import proguard.zenlevex.bond.FtResult;
import proguard.zenlevex.classic.ClassicScanner;
import proguard.zenlevex.le.LeScanner;

public class ScanManager {
    private static ScanStrategy proxy;

    public static FtResult startScan(Context context, DeviceInfo deviceInfo, int timeout, List<ScanFilter> filters, ScanListener listener) {
        Logger.debug("BluetoothScan", "btCommStartScan enter");
        // Any running scan is stopped first, so a new request replaces it; the instance is reused
        // when its type already matches.
        if (proxy != null) {
            proxy.stopScan();
        }
        if (deviceInfo == DeviceInfo.BLUETOOTH_CLASSIC) {
            if (!(proxy instanceof ClassicScanner)) {
                proxy = new ClassicScanner();
            }
        } else if (deviceInfo != DeviceInfo.BLUETOOTH_LE) {
            // Other types are rejected after the old scan was already stopped, leaving the old
            // instance in place.
            return FtResult.FT_INVALID_PARAMETER;
        } else {
            if (!(proxy instanceof LeScanner)) {
                proxy = new LeScanner();
            }
        }
        return proxy.startScan(context, timeout, filters, listener);
    }

    public static synchronized void stopScan() {
        Logger.debug("BluetoothScan", "btCommstopScan enter");
        if (proxy != null) {
            proxy.stopScan();
            proxy = null;
        }
    }
}

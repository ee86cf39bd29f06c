/*
 * Start and stop contract that ClassicScanner and LeScanner implement for ScanManager.
 */
package proguard.zenlevex.scan;

import android.content.Context;

import java.util.List;

import proguard.zenlevex.bond.FtResult;

public interface ScanStrategy {
    FtResult startScan(Context context, int timeout, List<ScanFilter> filters, ScanListener listener);

    FtResult stopScan();
}

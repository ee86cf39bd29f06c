/*
 * Runs BLE scans for ScanManager, using BluetoothLeScanner from Lollipop on and the adapter's
 * startLeScan on Jelly Bean MR2, and reports through a ScanListener. startScan builds a fresh
 * callback, starts the platform scan, posts an optional timeout and calls onScanStarted; stopScan
 * and release end it, release also calling onScanFinished and dropping the listener. The
 * package-private listener, filters, handler and manufacturerId are read by LeScanResultCallback
 * and the found tasks.
 */
package proguard.zenlevex.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.bluetoothutil.BluetoothChecker;
import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.util.List;

import proguard.zenlevex.bond.FtResult;
import proguard.zenlevex.scan.ScanFilter;
import proguard.zenlevex.scan.ScanListener;
import proguard.zenlevex.scan.ScanStrategy;

@SuppressLint({"NewApi"})
public final class LeScanner implements ScanStrategy {
    private BluetoothAdapter adapter;
    ScanListener listener;
    final int manufacturerId = 2414;
    final String tag = getClass().getSimpleName();
    List<ScanFilter> filters;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    Handler handler;
    private Runnable timeoutTask;
    private boolean scanning;

    @Override
    public FtResult startScan(Context context, int timeout, List<ScanFilter> filters, ScanListener listener) {
        // A running scan keeps its filters and listener; the new ones are ignored.
        if (this.scanning) {
            return FtResult.FT_SUCCESS;
        }
        if (context == null || listener == null) {
            return FtResult.FT_INVALID_PARAMETER;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null || (this.adapter = bluetoothManager.getAdapter()) == null) {
            return FtResult.FT_BT_NOT_SUPPORT;
        }
        if (!BluetoothChecker.isBleSupported(context)) {
            return FtResult.FT_BLE_NOT_SUPPORT;
        }
        if (!this.adapter.isEnabled()) {
            return FtResult.FT_BT_NOT_ENABLED;
        }
        // release() nulls the callbacks, so each start must build new ones before the platform
        // scan uses them.
        createCallbacks();
        this.scanning = false;
        this.filters = filters;
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
        this.timeoutTask = new LeScanTimeoutTask(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // No platform filters are passed, so all matching happens in the callback.
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            this.adapter.getBluetoothLeScanner().startScan(null, scanSettings, this.scanCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.adapter.startLeScan(this.leScanCallback);
        }
        if (timeout > 0) {
            // timeout is in seconds, so 5 posts the LeScanTimeoutTask after 5000 ms; zero or less
            // posts nothing.
            this.handler.postDelayed(this.timeoutTask, timeout * 1000);
        }
        this.scanning = true;
        // Called on the caller's thread before startScan returns.
        this.listener.onScanStarted();
        return FtResult.FT_SUCCESS;
    }

    @Override
    public FtResult stopScan() {
        Logger.debug(this.tag, "stopBtScan enter");
        // Nothing to stop when no scan runs, including after release() already ended it.
        if (!this.scanning) {
            return FtResult.FT_SUCCESS;
        }
        // The pending timeout is removed first so it cannot fire after the scan has ended.
        if (this.timeoutTask != null) {
            this.handler.removeCallbacks(this.timeoutTask);
            this.timeoutTask = null;
        }
        release();
        return FtResult.FT_SUCCESS;
    }

    // Synchronized; stops the platform scan with the same callback object that started it, clears
    // the shared state so late results and found tasks are dropped, then tells the listener the
    // scan finished. It dereferences adapter and listener, which stopScan's scanning check ensures
    // are set.
    final synchronized void release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getBluetoothLeScanner() returns null when Bluetooth is off, so stopScan is skipped
            // then.
            if (this.adapter.getBluetoothLeScanner() != null) {
                this.adapter.getBluetoothLeScanner().stopScan(this.scanCallback);
            }
            this.scanCallback = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.adapter.stopLeScan(this.leScanCallback);
            this.leScanCallback = null;
        }
        this.scanning = false;
        this.filters = null;
        this.handler = null;
        this.adapter = null;
        this.listener.onScanFinished();
        this.listener = null;
    }

    private void createCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.scanCallback = new LeScanResultCallback(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.leScanCallback = new LegacyLeScanCallback(this);
        }
    }
}

/*
 * Runs one classic Bluetooth discovery at a time and reports it through a ScanListener. startScan
 * registers ClassicDiscoveryReceiver, starts discovery and may post ClassicScanTimeoutTask; the
 * receiver, that task and stopScan all end the scan through destroy(), which unregisters the
 * receiver and clears the fields they share.
 */
package proguard.zenlevex.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.util.List;

import proguard.zenlevex.bond.FtResult;
import proguard.zenlevex.scan.ScanFilter;
import proguard.zenlevex.scan.ScanListener;
import proguard.zenlevex.scan.ScanStrategy;

public final class ClassicScanner implements ScanStrategy {
    BluetoothAdapter adapter;
    ScanListener listener;
    final String tag = getClass().getSimpleName();
    List<ScanFilter> filters;
    private Context context;
    private Runnable timeoutTask;
    private Handler handler;
    private BroadcastReceiver receiver = new ClassicDiscoveryReceiver(this);

    @Override
    public FtResult startScan(Context context, int timeout, List<ScanFilter> filters, ScanListener listener) {
        Logger.debug(this.tag, "startBtScan enter");
        // A scan already in progress wins: the new filters and listener are ignored and success is
        // returned.
        if (this.adapter != null && this.adapter.isDiscovering()) {
            return FtResult.FT_SUCCESS;
        }
        if (context == null || listener == null) {
            return FtResult.FT_INVALID_PARAMETER;
        }
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null) {
            return FtResult.FT_BT_NOT_SUPPORT;
        }
        if (!this.adapter.isEnabled()) {
            return FtResult.FT_BT_NOT_ENABLED;
        }
        FtResult success;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // Registered before startDiscovery so the discovery broadcasts reach it from the first
        // one.
        context.getApplicationContext().registerReceiver(this.receiver, intentFilter);
        this.context = context;
        this.filters = filters;
        this.listener = listener;
        this.handler = new Handler(context.getMainLooper());
        this.timeoutTask = new ClassicScanTimeoutTask(this);
        boolean result = this.adapter.startDiscovery();
        if (result && timeout > 0) {
            // timeout is in seconds: 12 posts the task after 12000 ms; zero or less means no
            // timeout.
            this.handler.postDelayed(this.timeoutTask, timeout * 1000);
        }
        if (result) {
            success = FtResult.FT_SUCCESS;
        } else {
            // No discovery runs, so no DISCOVERY_FINISHED will unregister the receiver.
            destroy();
            success = FtResult.FT_FAILED;
        }
        return success;
    }

    @Override
    public FtResult stopScan() {
        Logger.debug(this.tag, "stopBtScan enter");
        // Nothing is discovering, including after destroy() nulled the adapter, so there is
        // nothing to stop.
        if (this.adapter == null || !this.adapter.isDiscovering()) {
            return FtResult.FT_SUCCESS;
        }
        // On success the DISCOVERY_FINISHED broadcast does the cleanup and notifies the listener;
        // only a failed cancel is cleaned up here.
        boolean success = this.adapter.cancelDiscovery();
        if (!success) {
            destroy();
        }
        return success ? FtResult.FT_SUCCESS : FtResult.FT_FAILED;
    }

    /**
     * Synchronized and guarded by context, so a second call, from the receiver, the timeout or
     * stopScan, returns without unregistering the receiver again. It leaves listener set; the
     * receiver clears it.
     */
    final synchronized void destroy() {
        Logger.debug(this.tag, "destroyBtScan enter");
        if (this.context == null) {
            return;
        }
        if (this.timeoutTask != null) {
            this.handler.removeCallbacks(this.timeoutTask);
            this.timeoutTask = null;
        }
        this.context.getApplicationContext().unregisterReceiver(this.receiver);
        this.handler = null;
        this.context = null;
        this.filters = null;
        this.adapter = null;
    }
}

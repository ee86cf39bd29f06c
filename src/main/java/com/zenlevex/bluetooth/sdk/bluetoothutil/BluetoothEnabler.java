/*
 * Switches Bluetooth on and lets a caller block until the outcome is known. startBluetooth
 * registers the state-change receiver and releases the latch at once when the adapter is already
 * on or enable() is refused; awaitBluetoothEnabled waits, unregisters the receiver and returns
 * enabled.
 */
package com.zenlevex.bluetooth.sdk.bluetoothutil;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.concurrent.CountDownLatch;

/**
 * 开启蓝牙并等待其开启结果
 */
public class BluetoothEnabler {
    volatile boolean enabled;
    /**
     * Created with count 1 and never recreated, so one instance serves one start and wait; once
     * released, later waits return at once.
     */
    CountDownLatch latch;
    private Context context;

    private BroadcastReceiver receiver = new BluetoothStateChangeReceiver(this);

    public BluetoothEnabler(Context context) {
        this.context = context;
        latch = new CountDownLatch(1);
        enabled = false;
    }

    public void startBluetooth() {
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            enabled = true;
            latch.countDown();
        } else if (!adapter.enable()) {
            enabled = false;
            latch.countDown();
        } else {
            // enable() only started the switch-on, so the latch stays closed until it is counted
            // down elsewhere.
            enabled = false;
        }
    }

    public boolean awaitBluetoothEnabled() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        context.unregisterReceiver(receiver);
        return enabled;
    }
}

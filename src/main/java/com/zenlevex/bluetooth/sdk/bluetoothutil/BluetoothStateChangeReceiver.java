/*
 * Passes the adapter's state-change broadcast back to a BluetoothEnabler by setting its enabled
 * flag and releasing its latch.
 */
package com.zenlevex.bluetooth.sdk.bluetoothutil;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the enabler's latch once the adapter reaches STATE_ON, or falls back to STATE_OFF.
 */
class BluetoothStateChangeReceiver extends BroadcastReceiver {
    final BluetoothEnabler enabler;

    BluetoothStateChangeReceiver(BluetoothEnabler enabler) {
        this.enabler = enabler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, and the turning-on and turning-off states match neither
        // branch, so the latch stays closed.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        if (state == BluetoothAdapter.STATE_ON) {
            // The flag is set before countDown so that the thread released by the latch reads the
            // final value.
            enabler.enabled = true;
            enabler.latch.countDown();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            enabler.enabled = false;
            enabler.latch.countDown();
        }
    }
}

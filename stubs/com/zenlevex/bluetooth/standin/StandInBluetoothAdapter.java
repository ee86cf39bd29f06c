package com.zenlevex.bluetooth.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in, not library code: the phone's Bluetooth adapter. Beyond Robolectric's shadow it
 * broadcasts what a phone does: STATE_ON after enable(), and the discovery broadcasts with each
 * classic key nearby found.
 */
@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter {
    /** How long a phone's discovery runs. */
    private static final long DISCOVERY_MS = 12_000;
    /** Set by a test: the phone refuses discovery, as one without the scan permission does. */
    public static volatile boolean refusesDiscovery;

    @Implementation
    protected boolean enable() {
        boolean result = super.enable();
        Phone.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        return result;
    }

    @Implementation
    protected boolean startDiscovery() {
        if (refusesDiscovery) {
            return false;
        }
        boolean result = super.startDiscovery();
        Phone.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (Key key : Phone.keys()) {
            if (!key.le) {
                Phone.broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, key.device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, key.name)
                        .putExtra(BluetoothDevice.EXTRA_RSSI, Key.RSSI));
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::cancelDiscovery, DISCOVERY_MS);
        return result;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        boolean discovering = isDiscovering();
        boolean result = super.cancelDiscovery();
        if (discovering) {
            Phone.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return result;
    }
}

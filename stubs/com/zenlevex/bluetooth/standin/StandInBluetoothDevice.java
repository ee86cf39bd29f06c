package com.zenlevex.bluetooth.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in, not library code: a remote device as the phone's Bluetooth stack sees it. Pairing with
 * a key nearby broadcasts BONDING, then BONDED or, when the key refuses, BOND_NONE; otherwise
 * createBond() returns Robolectric's false. Each RFCOMM socket is new, and the key serves it.
 */
@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {
    private static final long PAIRING_MS = 200;

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected boolean createBond() {
        Key key = Phone.key(device.getAddress());
        // As on a phone, a device already bonded or bonding is not paired again.
        if (key == null || key.pairing == Key.Pairing.FAILS || getBondState() != BluetoothDevice.BOND_NONE) {
            return super.createBond();
        }
        int outcome = key.pairing == Key.Pairing.PAIRS ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        key.air.schedule(() -> bond(outcome, BluetoothDevice.BOND_BONDING), PAIRING_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    private void bond(int state, int previous) {
        setBondState(state);
        Phone.broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Key key = Phone.key(device.getAddress());
        if (key != null) {
            key.serve(socket);
        }
        return socket;
    }
}

/*
 * Watches ACL disconnect broadcasts and closes its BtConnection when the device that dropped is
 * the one it holds.
 */
package proguard.zenlevex.socket;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import proguard.zenlevex.bond.ConnectionState;

/**
 * Closes the connection, as disconnect() does, when the ACL link to its device drops while
 * connected.
 */
class AclStateReceiver extends BroadcastReceiver {
    final BtConnection outer;

    AclStateReceiver(BtConnection outer) {
        this.outer = outer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // All five checks must pass: the action, a device in the intent, a device on the
        // connection, the same device, and the connected state. A broadcast for another device, or
        // one that arrives after the connection has left the connected state, calls nothing.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) && device != null
                && outer.bluetoothDevice != null && device.equals(outer.bluetoothDevice.getDevice())
                && outer.state == ConnectionState.STATE_CONNECTED) {
            outer.disconnect();
        }
    }
}

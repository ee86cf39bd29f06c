/*
 * Ends a waiting bond attempt when the system reports a bond-state change for the BondProcess's
 * device. It sets bondSucceeded and then counts down the latch.
 */
package proguard.zenlevex.device;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BondStateListener extends BroadcastReceiver {
    BondProcess process;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            return;
        }
        final BluetoothDevice recv_device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (recv_device == null) {
            return;
        }

        // Broadcasts for any other address are ignored.
        if (!recv_device.getAddress().equals(process.device.getAddress())) {
            return;
        }

        int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
        int current = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

        switch (current) {
            case BluetoothDevice.BOND_NONE: {
                // Only a fall from BONDING counts as a failure; BOND_NONE after any other previous
                // state leaves the latch untouched.
                if (previous == BluetoothDevice.BOND_BONDING) {
                    process.bondSucceeded = false;
                    process.latch.countDown();
                }
            }
            break;

            case BluetoothDevice.BOND_BONDING:
                break;

            // bondSucceeded is written before countDown, so the waiter sees it once await returns.
            case BluetoothDevice.BOND_BONDED: {
                process.bondSucceeded = true;
                process.latch.countDown();
            }
            break;

            // Any other value, including the -1 default for a missing extra, ends the wait as a
            // failure.
            default: {
                process.bondSucceeded = false;
                process.latch.countDown();
            }

        }

    }
}

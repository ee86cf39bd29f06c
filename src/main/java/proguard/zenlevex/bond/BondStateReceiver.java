/*
 * Turns bond-state broadcasts into BondCallback calls for its owning BondEnabler. Broadcasts for
 * other addresses are dropped. BOND_BONDING starts the timeout timer on the main thread. BOND_NONE
 * and BOND_BONDED cancel the timer and report failure or, one second later, success.
 */
package proguard.zenlevex.bond;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenlevex.bluetooth.sdk.utils.Logger;

class BondStateReceiver extends BroadcastReceiver{
    final BondEnabler owner;

    BondStateReceiver(BondEnabler outer) {
        owner = outer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra(BluetoothDevice.EXTRA_BOND_STATE)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast without a device extra is not filtered out and is still handled.
            if (device != null && !device.getAddress().equals(owner.bondAddress)) {
                return;
            }
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            handleBondState(state);
        } else {
            Logger.warn("BluetoothBondEnable", ">>>> receiver is null or extra is empty");
        }
    }
    void handleBondState(int state) {
        switch (state) {
            // Cancelling first keeps the timer from reporting a second failure after this one.
            case BluetoothDevice.BOND_NONE: {
                Logger.debug("BluetoothBondEnable", ">>>> BOND_NONE");

                if (owner.timeoutTimer != null) {
                    owner.timeoutTimer.cancel();
                }
                if (owner.listener == null) {
                    return;
                }
                owner.listener.onBondFailed();
            }
            break;
            // CountDownTimer builds its Handler on the constructing thread, which needs a Looper,
            // hence the post to the main looper. Each BOND_BONDING broadcast starts another timer
            // and replaces the stored reference.
            case BluetoothDevice.BOND_BONDING: {
                Logger.debug("BluetoothBondEnable", ">>>> BOND_BONDING");

                // Start the bonding timeout on the main thread
                new Handler(Looper.getMainLooper()).post(new BondRunnable(this));
            }
            break;
            case BluetoothDevice.BOND_BONDED: {
                Logger.debug("BluetoothBondEnable", ">>>> BOND_BONDED");

                if (owner.timeoutTimer != null) {
                    owner.timeoutTimer.cancel();
                }

                if (owner.listener == null) {
                    return;
                }
                // Success is reported after a 1000 ms delay on the main thread; with a null
                // listener nothing is reported.
                new Handler(Looper.getMainLooper()).postDelayed(new BondRetryRunnable(this), 1000);
            }
            break;
            // Other values, including ERROR, are ignored.
            default: {
            }
            break;
        }
    }
}

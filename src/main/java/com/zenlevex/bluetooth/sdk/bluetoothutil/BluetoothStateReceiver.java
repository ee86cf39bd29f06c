/*
 * Logs the Bluetooth adapter state carried in a broadcast's EXTRA_STATE extra and changes nothing
 * else.
 */
package com.zenlevex.bluetooth.sdk.bluetoothutil;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.zenlevex.bluetooth.sdk.utils.Logger;

public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, which, like any unlisted value, matches no case and is not
        // logged.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                Logger.debug("BluetoothStateReceiver onReceive","STATE_OFF");
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Logger.debug("BluetoothStateReceiver onReceive","STATE_TURNING_OFF");
                break;
            case BluetoothAdapter.STATE_ON:
                Logger.debug("BluetoothStateReceiver onReceive","STATE_ON");
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Logger.debug("BluetoothStateReceiver onReceive","STATE_TURNING_ON");
                break;
        }
    }
}

/*
 * Runs on its own thread after a link comes up: it checks BLE permission for the device, then
 * posts either BondFailTask or ConnectedNotifyTask to the main looper, so the callback runs on the
 * main thread. If connectDevice was cleared in the meantime, nothing is posted.
 */
package com.zenlevex.bluetooth.key.jkey;

import android.os.Handler;
import android.os.Looper;
import proguard.zenlevex.device.AbstractBluetoothDevice;

class ConnectTask implements Runnable{
    final ConnectStateListener listener;
    final AbstractBluetoothDevice device;
    ConnectTask(ConnectStateListener listener,AbstractBluetoothDevice device){
        this.listener = listener;
        this.device = device;
    }
    @Override
    public void run() {
        Handler handler = new Handler(Looper.getMainLooper());
        if (!listener.key.checkBlePermission(device.getDevice())) {
            handler.post(new BondFailTask(this));
        } else if (listener.key.connectDevice != null) {
            // cDevice is set only when the check passes and the link was not lost meanwhile.
            listener.key.cDevice = listener.key.connectDevice;
            handler.post(new ConnectedNotifyTask(this));
        }
    }
}

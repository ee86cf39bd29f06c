/*
 * Main-thread task that reports the connection's state and disconnect reason to the state
 * listener, reading both when it runs.
 */
package proguard.zenlevex.bluetooth;

import com.zenlevex.bluetooth.sdk.utils.Logger;

class StateNotifyTask implements Runnable {
    final GattConnection owner;

    StateNotifyTask(GattConnection connection) {
        this.owner = connection;
    }

    @Override
    public void run() {
        Logger.warn(this.owner.tag, "更新状态");
        this.owner.connectCallback.onStateChanged(this.owner.device, this.owner.state, this.owner.disconnectReason);
    }
}

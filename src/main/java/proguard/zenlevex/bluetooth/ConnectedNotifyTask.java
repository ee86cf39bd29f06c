/*
 * Main-thread task that tells the state listener the connection's current state and reason when it
 * runs.
 */
package proguard.zenlevex.bluetooth;

class ConnectedNotifyTask implements Runnable {
    final GattConnection owner;

    ConnectedNotifyTask(GattConnection connection) {
        this.owner = connection;
    }

    @Override
    public void run() {
        this.owner.connectCallback.onStateChanged(this.owner.device, this.owner.state, this.owner.disconnectReason);
    }
}

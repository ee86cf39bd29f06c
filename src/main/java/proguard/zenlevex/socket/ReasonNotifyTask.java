/*
 * Posted to the main thread on STATE_DISCONNECTED; reports the current state and the disconnect
 * reason to the state listener.
 */
package proguard.zenlevex.socket;

class ReasonNotifyTask implements Runnable {
    final BtConnection outer;


    ReasonNotifyTask(BtConnection outer) {
        this.outer = outer;
    }

    @Override
    public void run() {

        outer.stateListener.onStateChanged(outer.bluetoothDevice, outer.state, outer.reason);
    }
}

/*
 * Posted for the connecting, connected and disconnecting states; reports the current state with a
 * null reason.
 */
package proguard.zenlevex.socket;

class StateNotifyTask implements Runnable {
    final BtConnection outer;

    StateNotifyTask(BtConnection outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.stateListener.onStateChanged(outer.bluetoothDevice, outer.state, null);
    }
}

/*
 * Receives connection state changes; BtConnection passes a reason only for STATE_DISCONNECTED and
 * null otherwise.
 */
package proguard.zenlevex.device;

import proguard.zenlevex.bond.ConnectionState;
import proguard.zenlevex.bond.DisconnectReason;

public interface StateListener {
    /**
     * Called when the connection state changes.
     */
    void onStateChanged(AbstractBluetoothDevice device, ConnectionState state, DisconnectReason reason);
}

package proguard.zenlevex.bond;

/**
 * Connection lifecycle states that BtConnection reports to StateListener.
 */
public enum ConnectionState {
    /** Connected to the device. */
    STATE_CONNECTED,

    /** Connecting to the device. */
    STATE_CONNECTING,

    /** Disconnected from the device. */
    STATE_DISCONNECTED,

    /** Disconnecting from the device. */
    STATE_DISCONNECTING,

}

package proguard.zenlevex.bond;

/**
 * Why a link reports STATE_DISCONNECTED.
 */
public enum DisconnectReason {
    /** The disconnect was asked for. */
    DISCONNECT,

    /** The connect attempt failed. */
    CONNECT_FAIL
}

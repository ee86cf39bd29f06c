package proguard.zenlevex.bond;

/**
 * The transport a device is reached over.
 */
public enum DeviceInfo {
    BLUETOOTH_CLASSIC,
    BLUETOOTH_LE
}

package proguard.zenlevex.bond;

/**
 * Results of the transport layer, each with its own code.
 */
public enum FtResult {
    FT_SUCCESS(0),
    FT_FAILED(1),
    FT_INVALID_PARAMETER(2),
    FT_BT_NOT_SUPPORT(3),
    FT_BT_NOT_ENABLED(4),
    FT_ENABLE_BT_FAIL(5),
    FT_BLE_NOT_SUPPORT(6),
    FT_BT_NOT_CONNECTED(7),
    FT_OPEN_NOTIFY_FAIL(8),
    FT_SEND_DATA_FAIL(9);

    private final int code;

    FtResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

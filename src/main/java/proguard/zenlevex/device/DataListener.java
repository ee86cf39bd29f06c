package proguard.zenlevex.device;

public interface DataListener {
    void onConnected(AbstractBluetoothDevice device);

    /**
     * Only the first len bytes are valid. The array is reused between calls.
     */
    void onDataReceived(AbstractBluetoothDevice device,
                        byte[] data, int len);

    /**
     * Called when the connection to the device is cancelled.
     */
    void onDisconnected(AbstractBluetoothDevice device);

}

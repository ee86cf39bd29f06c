/*
 * Device wrapper that opens a fresh BtConnection on each connect and forwards writes to it. Its
 * state comes from the current connection, or is STATE_DISCONNECTED when there is none. cancel
 * tells the data listener, disconnects and drops the connection. release only detaches the
 * listeners.
 */
package proguard.zenlevex.socket;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zenlevex.bluetooth.sdk.bluetoothutil.BluetoothChecker;
import com.zenlevex.bluetooth.sdk.utils.Logger;

import proguard.zenlevex.bond.ConnectionState;
import proguard.zenlevex.bond.DeviceInfo;
import proguard.zenlevex.bond.FtResult;
import proguard.zenlevex.device.AbstractBluetoothDevice;
import proguard.zenlevex.device.DataListener;
import proguard.zenlevex.device.StateListener;

public class LeBluetoothDevice extends AbstractBluetoothDevice {
    private final String tag = getClass().getSimpleName();
    private BluetoothDevice device;
    private DeviceInfo deviceInfo;
    private BtConnection connection;
    private DataListener dataListener;
    private int rssi;

    LeBluetoothDevice(BluetoothDevice device,DeviceInfo deviceInfo,int rssi) {
        super(device);
        this.device = device;
        this.deviceInfo = deviceInfo;
        this.rssi = rssi;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }


    public String getDeviceName(){
        // Empty string when no device is wrapped.
        return device== null? "":device.getName();
    }

    @Override
    public String toString() {
        // Name and address on separate lines.
        return getDeviceName()+"\n"+device.getAddress();
    }

    @Override
    public FtResult connect(Context context, StateListener stateListener) {
        Logger.info(tag,"LeBluetoothDevice connect enter");
        // An open connection, or one still connecting, returns success without reconnecting, so
        // no attempt is left open. Any other state starts a new connection.
        if (getState() == ConnectionState.STATE_CONNECTED || getState() == ConnectionState.STATE_CONNECTING) {
            return FtResult.FT_SUCCESS;
        }
        // A result other than FT_SUCCESS from the Bluetooth check is returned as it is.
        FtResult result = BluetoothChecker.getBluetoothState();
        if (result != FtResult.FT_SUCCESS) {
            return result;
        }

        // The connection is kept even when init fails; its state stays STATE_DISCONNECTED, so the
        // next connect builds a new one.
        connection = new BtConnection();
        result = connection.init(context);
        if (result == FtResult.FT_SUCCESS) {
            result = connection.connect(this, stateListener);
        }
        return result;
    }

    @Override
    public void cancel() {
        // The listener hears of the disconnect before the connection is torn down.
        if (dataListener != null) {
            dataListener.onDisconnected(this);
        }
        if (connection != null) {
            connection.disconnect();
            // Nulling it makes getState report STATE_DISCONNECTED and write return
            // FT_BT_NOT_CONNECTED until the next connect.
            connection = null;
        }
    }

    @Override
    public synchronized FtResult write(byte[] bytes, int len, DataListener dataListener, int packetSize, Object extend) {
        if (connection != null) {
            this.dataListener = dataListener;
            return connection.write(bytes, len, packetSize, dataListener);
        }

        return FtResult.FT_BT_NOT_CONNECTED;
    }

    @Override
    public void release() {
        // Only stops data delivery, so a later cancel no longer reports the finished transfer as
        // broken. The connection stays open.
        dataListener = null;
        if (connection != null) {
            connection.clearDataListener();
        }

    }

    public ConnectionState getState() {
        return connection == null ? ConnectionState.STATE_DISCONNECTED : connection.getState();
    }
}

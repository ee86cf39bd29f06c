/*
 * Represents a scanned BLE device and maps the AbstractBluetoothDevice operations onto a
 * GattConnection. Each connect that starts a link builds a fresh GattConnection, which then owns
 * the link. write forwards to its sendData, cancel asks it to disconnect and drops it, and release
 * clears its listener. Before connect, and again after cancel, state reads as disconnected and
 * services as null.
 */
package proguard.zenlevex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;

import com.zenlevex.bluetooth.sdk.bluetoothutil.BluetoothChecker;
import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.util.List;

import proguard.zenlevex.bond.ConnectionState;
import proguard.zenlevex.bond.DeviceInfo;
import proguard.zenlevex.bond.FtResult;
import proguard.zenlevex.device.AbstractBluetoothDevice;
import proguard.zenlevex.device.DataListener;
import proguard.zenlevex.device.StateListener;
import proguard.zenlevex.le.NameProvider;

public class LeBluetoothDevice extends AbstractBluetoothDevice {
    private final String tag = this.getClass().getSimpleName();
    /**
     * Set by connect once the Bluetooth and BLE checks pass, even if initialize then fails; cancel
     * sets it back to null.
     */
    private GattConnection gattConnection;
    private BluetoothDevice device;
    private int rssi;
    private DeviceInfo deviceType;
    private NameProvider nameProvider;

    LeBluetoothDevice(BluetoothDevice device, DeviceInfo deviceInfo, int rssi, NameProvider nameProvider) {
        super(device);
        this.device = device;
        this.deviceType = deviceInfo;
        this.nameProvider = nameProvider;
        this.rssi = rssi;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return this.deviceType;
    }

    /**
     * Prefers the BluetoothDevice's own non-empty name, then the name provider, then an empty
     * string.
     */
    public String getDeviceName() {
        if (this.device != null && !TextUtils.isEmpty(this.device.getName())) {
            return this.device.getName();
        }

        return this.nameProvider == null ? "" : this.nameProvider.getName();
    }

    @Override
    public String toString() {
        // Unlike getDeviceName, this requires device to be non-null.
        return new StringBuilder().append(this.getDeviceName()).append('\n').append(this.device.getAddress()).toString();
    }

    public List<BluetoothGattService> getServices() {
        return this.gattConnection == null ? null : this.gattConnection.getServices();
    }

    /**
     * Returns success at once when already connected or connecting, so an attempt in progress is
     * kept. Otherwise checks run in order: Bluetooth state, BLE support, initialize, connect; the
     * first failure code is returned.
     */
    @Override
    public FtResult connect(Context context, StateListener callback) {
        Logger.info(this.tag, "LeBluetoothDevice connect enter");
        if (this.getState() == ConnectionState.STATE_CONNECTED || this.getState() == ConnectionState.STATE_CONNECTING) {
            return FtResult.FT_SUCCESS;
        }

        FtResult btState = BluetoothChecker.getBluetoothState();
        if (btState != FtResult.FT_SUCCESS) {
            return btState;
        }
        if (!BluetoothChecker.isBleSupported(context)) {
            return FtResult.FT_BLE_NOT_SUPPORT;
        }

        // A fresh connection for each attempt, so no handler or flag carries over from an earlier
        // link.
        this.gattConnection = new GattConnection();
        FtResult result = this.gattConnection.initialize(context);
        return result != FtResult.FT_SUCCESS ? result : this.gattConnection.connect(this, callback);
    }

    @Override
    public void cancel() {
        if (this.gattConnection != null) {
            this.gattConnection.disconnect();
            // Dropped at once, so getState reports DISCONNECTED right away while the stack
            // finishes disconnecting.
            this.gattConnection = null;
        }
    }

    @Override
    public synchronized FtResult write(byte[] data, int dataLen, DataListener callback, int packetSize, Object param) {
        if (this.gattConnection != null) {
            if (param instanceof GattUuids) {
                return this.gattConnection.sendData(data, dataLen, packetSize, callback, (GattUuids) param);
            }

            return FtResult.FT_INVALID_PARAMETER;
        }

        return FtResult.FT_BT_NOT_CONNECTED;
    }

    @Override
    public void release() {
        if (this.gattConnection != null) {
            // Drops the data listener and resets FrameCodec's receive state.
            this.gattConnection.clearListener();
        }
    }

    public ConnectionState getState() {
        return this.gattConnection == null ? ConnectionState.STATE_DISCONNECTED : this.gattConnection.getState();
    }
}

/*
 * Manages one BLE GATT link for a device. initialize sets up a main-thread handler and a worker
 * thread, connect opens the link, and GattEventCallback drives the rest by discovering services
 * and reporting state. Sending turns notifications on, frames the data with FrameCodec and writes
 * it in chunks; each blocking step waits up to 5 s on a lock that the matching callback notifies.
 * Replies arrive as notifications, are collected by the static FrameCodec and delivered to the
 * DataListener. State changes are posted to the main thread, and closeGatt tears everything down
 * and wakes any waiting thread.
 */
package proguard.zenlevex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.zenlevex.bluetooth.sdk.bluetoothutil.BluetoothChecker;
import com.zenlevex.bluetooth.sdk.utils.ApduUtil;
import com.zenlevex.bluetooth.sdk.utils.Logger;
import com.zenlevex.bluetooth.sdk.utils.StrUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import proguard.zenlevex.bond.ConnectionState;
import proguard.zenlevex.bond.DisconnectReason;
import proguard.zenlevex.bond.FtResult;
import proguard.zenlevex.codec.FrameCodec;
import proguard.zenlevex.device.AbstractBluetoothDevice;
import proguard.zenlevex.device.DataListener;
import proguard.zenlevex.device.StateListener;

@SuppressLint("NewApi")
public class GattConnection {
    final String tag = getClass().getSimpleName();
    // Notification value that is ignored when received
    final byte[] keepAliveValue = new byte[] { 0x50, 0x03 };
    /**
     * Set by initialize and passed to connectGatt, so initialize must run before connect.
     */
    private Context context;
    /**
     * Runs state notifications and the delayed service discovery on the main looper; null until
     * initialize succeeds, and setConnectionState posts to it.
     */
    Handler mainHandler;
    /**
     * Runs ResponseTask on handlerThread; once closeGatt quits that thread, posts to it are no
     * longer handled.
     */
    Handler workHandler;
    private HandlerThread handlerThread;
    /**
     * Written by setConnectionState and reset by initialize; the posted notify tasks read it when
     * they run.
     */
    ConnectionState state = ConnectionState.STATE_DISCONNECTED;
    /**
     * Reason handed to the state listener: disconnect sets DISCONNECT, onConnectFailed sets
     * CONNECT_FAIL before closing.
     */
    DisconnectReason disconnectReason = DisconnectReason.DISCONNECT;
    BluetoothGatt gatt;
    AbstractBluetoothDevice device;
    StateListener connectCallback;
    DataListener dataListener;
    /**
     * Pairs writeData with onCharacteristicWrite; writeSucceeded carries the outcome across
     * threads.
     */
    Object writeLock = new Object();
    /**
     * Pairs enableNotification with onDescriptorWrite; descriptorWritten carries the outcome
     * across threads.
     */
    Object notifyLock = new Object();
    boolean writeSucceeded = false;
    boolean descriptorWritten = false;
    private boolean notifyEnabled = false;
    /**
     * True from a successful connect callback until closeGatt; disconnect and onServicesDiscovered
     * branch on it.
     */
    boolean connected = false;
    private GattUuids uuids;
    List<BluetoothGattService> services;
    /**
     * The notify target last enabled, kept so enableNotification can skip setting up the same
     * target again.
     */
    private UUID enabledServiceUuid;
    private UUID enabledCharacteristicUuid;
    private UUID enabledDescriptorUuid;
    /**
     * One callback instance per connection, so every GATT event lands on this object's fields.
     */
    private final BluetoothGattCallback gattCallback = new GattEventCallback(this);

    public List<BluetoothGattService> getServices() {
        return services;
    }

    /**
     * Tears down the link; it runs from disconnect, onConnectFailed or a disconnect callback. It
     * drops the gatt, posts DISCONNECTED, wakes any thread blocked in enableNotification or
     * writeData so it returns failure instead of waiting out 5 s, releases the device's bond wait,
     * tells the data listener and stops the worker thread.
     */
    public void closeGatt() {
        Logger.info(tag, "destroyBtConnect enter");
        connected = false;
        // A later link needs its notification set up again.
        notifyEnabled = false;
        // gatt is nulled after closing so writeData and enableNotification see no link.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        setConnectionState(ConnectionState.STATE_DISCONNECTED);
        // The waiter reset its flag to false before writing, and this wake does not set it, so the
        // waiter reports failure.
        synchronized (this.notifyLock) {
            this.notifyLock.notify();
        }
        device.releaseBondWait();
        synchronized (this.writeLock) {
            this.writeLock.notify();
        }
        if (this.dataListener != null) {
            this.dataListener.onDisconnected(this.device);
        }
        if (this.handlerThread != null) {
            this.handlerThread.quit();
        }
    }

    public ConnectionState getState() {
        return this.state;
    }

    /**
     * Checks run in order and the first failure is returned: null context, no BluetoothManager, no
     * BLE, adapter off. Only on success are the context and both handlers set.
     */
    public FtResult initialize(Context context) {
        if (context == null) {
            return FtResult.FT_INVALID_PARAMETER;
        }

        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return FtResult.FT_BT_NOT_SUPPORT;
        }
        if (!BluetoothChecker.isBleSupported(context)) {
            return FtResult.FT_BLE_NOT_SUPPORT;
        }
        if (!bluetoothManager.getAdapter().isEnabled()) {
            return FtResult.FT_BT_NOT_ENABLED;
        }

        this.context = context;
        this.mainHandler = new Handler(context.getMainLooper());
        // Each successful call starts a new worker thread, which closeGatt later quits.
        this.handlerThread = new HandlerThread("Thread handler");
        this.handlerThread.start();
        this.workHandler = new Handler(this.handlerThread.getLooper());
        this.state = ConnectionState.STATE_DISCONNECTED;
        return FtResult.FT_SUCCESS;
    }

    // Calls the hidden BluetoothGatt.refresh() through reflection
    boolean refreshGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Class<?> gattClass = gatt.getClass();
                // getMethod throws when refresh is absent, so that case, like a failing invoke,
                // yields false through the catch.
                Method method = gattClass.getMethod("refresh");
                if (null == method) {
                    return false;
                }
                return (Boolean) method.invoke(gatt);
            } catch (Exception e) {
                Logger.warn(this.tag, e.toString());
                return false;
            }
        }
        return false;
    }

    /**
     * Notifications must be on first, since the reply comes back as notifications; only then is
     * data framed and written. packetSize reaches writeData as the chunk size in bytes.
     */
    public FtResult sendData(byte[] data, int length, int packetSize, DataListener listener, GattUuids uuids) {
        Logger.info(this.tag, "sendDataRecvByCallback enter");
        // Stored on the connection so the callbacks and enableNotification can reach them.
        this.dataListener = listener;
        this.uuids = uuids;
        // Returns at once when the same notify target is already on; otherwise blocks for up to 5
        // s.
        if (!this.enableNotification(true)) {
            Logger.warn(tag, "notification fail");
            return FtResult.FT_OPEN_NOTIFY_FAIL;
        }

        Logger.debug(this.tag, "notification ok");
        try {
            // FrameCodec.split gets the data and 0x14, and ApduUtil.toFidoApdu builds the single
            // frame that is written from the resulting list.
            List<byte[]> packets = FrameCodec.split(data, 0x14);
            byte[] frame = ApduUtil.toFidoApdu(packets);
            Logger.debug(this.tag, "fido apdu: " + StrUtil.byteArr2HexStr(frame));
            // The write is bounded by the frame's own length.
            if (this.writeData(frame, frame.length, packetSize)) {
                return FtResult.FT_SUCCESS;
            }

            return FtResult.FT_SEND_DATA_FAIL;
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return FtResult.FT_SEND_DATA_FAIL;
    }

    public void clearListener() {
        this.dataListener = null;
        FrameCodec.reset();
    }

    /**
     * Needs initialize first for the context and handlers. A null device or callback, or a device
     * with no BluetoothDevice, gives FT_INVALID_PARAMETER; a null gatt from connectGatt gives
     * FT_FAILED, with only the callback stored by then.
     */
    public FtResult connect(AbstractBluetoothDevice device, StateListener callback) {
        if (device != null && callback != null) {
            if (device.getDevice() == null) {
                return FtResult.FT_INVALID_PARAMETER;
            }
            this.connectCallback = callback;
            // autoConnect false asks for a direct connection; the outcome comes back through
            // gattCallback.
            this.gatt = device.getDevice().connectGatt(this.context, false, this.gattCallback);
            if (this.gatt == null) {
                return FtResult.FT_FAILED;
            }

            Logger.warn(this.tag, "btConnect: " + device.getBondState());
            this.device = device;
            // device is set before this, so the posted CONNECTING task can report it.
            this.setConnectionState(ConnectionState.STATE_CONNECTING);
            return FtResult.FT_SUCCESS;
        }
        return FtResult.FT_INVALID_PARAMETER;
    }

    /**
     * With a live link this only asks the stack to disconnect, and teardown follows from the
     * STATE_DISCONNECTED callback through closeGatt. Without one it closes straight away. Either
     * way the listener gets DISCONNECT as the reason.
     */
    public void disconnect() {
        Logger.info(this.tag, "btDisconnect enter");
        this.disconnectReason = DisconnectReason.DISCONNECT;
        if (this.connected) {
            if (this.gatt != null) {
                Logger.info(this.tag, "btDisconnect 1");
                this.gatt.disconnect();
                Logger.info(this.tag, "btDisconnect 2");
                Logger.info(this.tag, "btDisconnect 3");
            }
        } else {
            Logger.info(this.tag, "btDisconnect 4");
            this.closeGatt();
        }
    }

    /**
     * Writes one chunk of packetSize bytes at a time, waiting up to 5 s on writeLock for
     * onCharacteristicWrite. For example, 45 bytes with packetSize 20 go out as bytes 0-20, 20-40,
     * 40-45. It stops at the first chunk whose write is refused, fails or times out and returns
     * false.
     */
    public boolean writeData(final byte[] data, int length, int packetSize) {
        Logger.info(this.tag, "writeData enter");
        Logger.info("ft_log", "send len=" + data.length + ",value=" + StrUtil.byteArr2HexStr(data));
        if (this.uuids != null && this.gatt != null) {
            UUID serviceUuid = this.uuids.getWriteServiceUuid();
            UUID characteristicUuid = this.uuids.getWriteCharacteristicUuid();
            BluetoothGattService service = this.gatt.getService(serviceUuid);
            if (service == null) {
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic == null) {
                return false;
            }

            // Uses no-response writes when the characteristic allows them, and acknowledged writes
            // otherwise.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }

            int index = 0;
            while (index < length) {
                int end = Math.min(index + packetSize, length);
                byte[] chunk = Arrays.copyOfRange(data, index, end);
                // The lock is held from the flag reset through writeCharacteristic to wait, so
                // onCharacteristicWrite's synchronized notify cannot run before this thread is
                // waiting.
                synchronized (this.writeLock) {
                    this.writeSucceeded = false;
                    // gatt is checked again for each chunk because closeGatt can null it between
                    // chunks.
                    if (characteristic.setValue(chunk) && this.gatt != null && this.gatt.writeCharacteristic(characteristic)) {
                        try {
                            this.writeLock.wait(5000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Still false after the wait means a failed status, a 5 s timeout or a
                        // wake from closeGatt.
                        if (!this.writeSucceeded) {
                            break;
                        }
                    } else {
                        break;
                    }

                    index += packetSize;
                }
            }

            Logger.info(this.tag, "writeData leave");
            // This is the outcome of the last chunk tried, and any failure breaks the loop, so
            // true means every chunk succeeded.
            return this.writeSucceeded;
        }

        return false;
    }

    /**
     * Turns on notifications for the notify characteristic named in uuids and blocks up to 5 s for
     * onDescriptorWrite. A failed or timed-out descriptor write leaves the stored target
     * unchanged, so the next call tries again.
     */
    private boolean enableNotification(boolean enable) {
        UUID serviceUuid;
        UUID characteristicUuid;
        UUID descriptorUuid;
        Logger.info(this.tag, "setCharacteristicNotification enter：" + Thread.currentThread().getName());
        if (this.uuids == null) {
            Logger.debug(this.tag, "1");
            return false;
        }
        serviceUuid = this.uuids.getNotifyServiceUuid();
        characteristicUuid = this.uuids.getNotifyCharacteristicUuid();
        descriptorUuid = this.uuids.getDescriptorUuid();
        // Returns true with no GATT calls only when notifyEnabled equals enable and all three
        // stored UUIDs equal the current ones. Example: a second sendData with the same GattUuids
        // skips to true, while changing any one UUID, or closeGatt clearing notifyEnabled, forces
        // a fresh setup.
        if (!(this.notifyEnabled != enable || this.enabledServiceUuid == null || !this.enabledServiceUuid.equals(serviceUuid) || this.enabledCharacteristicUuid == null || !this.enabledCharacteristicUuid.equals(characteristicUuid) || this.enabledDescriptorUuid == null || !this.enabledDescriptorUuid.equals(descriptorUuid))) {
            Logger.debug(this.tag, "00");
            return true;
        }
        Logger.debug(this.tag, "121212");
        if (this.gatt == null) {
            Logger.warn(this.tag, "BluetoothGatt == null");
            return false;
        }
        Logger.debug(this.tag, "2");
        BluetoothGattService service = this.gatt.getService(serviceUuid);
        if (service == null) {
            return false;
        }

        Logger.debug(this.tag, "3");
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        // Enables local delivery of changes first; the descriptor write then tells the device to
        // send them.
        if (characteristic != null && this.gatt.setCharacteristicNotification(characteristic, enable)) {
            // Holding notifyLock from the reset until wait keeps onDescriptorWrite's notify from
            // firing before this thread waits.
            synchronized (this.notifyLock) {
                this.descriptorWritten = false;
                Logger.debug(this.tag, "notify before:" + Thread.currentThread().getName());
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                // A missing descriptor, a refused setValue or a refused write each return false
                // without waiting.
                if (descriptor == null || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || !this.gatt.writeDescriptor(descriptor)) {
                    return false;
                }

                try {
                    Logger.debug(this.tag, "11");
                    this.notifyLock.wait(5000L);
                    Logger.debug(this.tag, "22");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Logger.debug(this.tag, "33");
                // Only a confirmed write records the target that later calls compare against.
                if (this.descriptorWritten) {
                    Logger.debug(this.tag, "44");
                    this.notifyEnabled = enable;
                    this.enabledServiceUuid = serviceUuid;
                    this.enabledCharacteristicUuid = characteristicUuid;
                    this.enabledDescriptorUuid = descriptorUuid;
                }
                Logger.debug(this.tag, "4");
                return this.descriptorWritten;
            }
        }
        return false;
    }

    /**
     * Synchronized so concurrent callers update state one at a time. CONNECTING, DISCONNECTING and
     * DISCONNECTED post StateNotifyTask, and CONNECTED posts ConnectedNotifyTask. Both tasks read
     * state and reason when they run on the main thread, so two quick changes can both report the
     * later state. mainHandler must already be set by initialize.
     */
    synchronized void setConnectionState(ConnectionState state) {
        Logger.info(this.tag, "setConnectionState enter");
        this.state = state;
        switch (state) {
            case STATE_CONNECTING:
            case STATE_DISCONNECTING:
            case STATE_DISCONNECTED:
                this.mainHandler.post(new StateNotifyTask(this));
                break;
            case STATE_CONNECTED:
                this.mainHandler.post(new ConnectedNotifyTask(this));
                break;
            default:
                break;
        }
    }

    /**
     * Sets CONNECT_FAIL before closing so the DISCONNECTED notice carries that reason.
     */
    final void onConnectFailed() {
        this.disconnectReason = DisconnectReason.CONNECT_FAIL;
        this.closeGatt();
    }
}

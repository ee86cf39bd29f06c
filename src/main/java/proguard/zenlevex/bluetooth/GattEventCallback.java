/*
 * Receives the stack's GATT events for one GattConnection and updates its fields. A successful
 * connect schedules service discovery, successful discovery marks the link connected, and failures
 * or disconnects go to onConnectFailed or closeGatt. The write and descriptor callbacks store a
 * result flag and wake the thread waiting on the matching lock. Notifications feed the static
 * FrameCodec, and once a frame is complete its assembly is handed to the worker thread.
 */
package proguard.zenlevex.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.zenlevex.bluetooth.sdk.utils.Logger;
import com.zenlevex.bluetooth.sdk.utils.StrUtil;

import java.util.Arrays;

import proguard.zenlevex.bond.ConnectionState;
import proguard.zenlevex.codec.FrameCodec;

class GattEventCallback extends BluetoothGattCallback {
    final GattConnection owner;

    GattEventCallback(GattConnection connection) {
        this.owner = connection;
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Logger.info(this.owner.tag, "STATE_CONNECTED enter");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this.owner.connected = true;
                // Discovery runs 600 ms later on the main thread, not inside this callback.
                this.owner.mainHandler.postDelayed(new ServiceDiscoveryTask(this, gatt), 600L);
            } else {
                this.owner.onConnectFailed();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // These two statuses count as a failed connection and skip the cache refresh; any
            // other disconnect refreshes the cache and then closes.
            if (status == 0x85 | status == 0x89) {
                Logger.info(this.owner.tag, "DISCONNECTED: 0x85 || 0x89");
                this.owner.onConnectFailed();
                return;
            }

            Logger.info(this.owner.tag, "STATE_DISCONNECTED enter");
            this.owner.refreshGatt(gatt);
            this.owner.closeGatt();
        }
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Logger.info(this.owner.tag, "onServicesDiscovered enter");
        // connected is checked again because closeGatt may have cleared it while discovery ran.
        if (status == BluetoothGatt.GATT_SUCCESS && this.owner.connected) {
            this.owner.services = this.owner.gatt.getServices();
            this.owner.setConnectionState(ConnectionState.STATE_CONNECTED);
        } else {
            this.owner.onConnectFailed();
        }
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.info(this.owner.tag, "onCharacteristicWrite enter");
        // writeData reset the flag before writing, so the value set here is the one it reads after
        // waking.
        this.owner.writeSucceeded = status == BluetoothGatt.GATT_SUCCESS;
        synchronized (this.owner.writeLock) {
            this.owner.writeLock.notify();
        }
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.info(this.owner.tag, "onCharacteristicChanged enter");
        byte[] recvData = characteristic.getValue();
        Logger.info("ft_log", "recv len=" + recvData.length + ",value=" + StrUtil.byteArr2HexStr(recvData));
        if (!Arrays.equals(recvData, this.owner.keepAliveValue)) {
            // With no listener, receive is skipped and only the finish flag decides what happens.
            // With a listener, a false return from receive calls onConnected and returns early.
            if (this.owner.dataListener != null && !FrameCodec.receive(recvData, recvData.length)) {
                this.owner.dataListener.onConnected(this.owner.device);
                return;
            }

            if (!FrameCodec.isReceiveFinish) {
                return;
            }

            // Assembly and delivery move to the worker thread, off this callback's thread.
            this.owner.workHandler.post(new ResponseTask(this));
        }
    }

    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.info(this.owner.tag, "onDescriptorWrite enter");
        Logger.debug(this.owner.tag, "notify end:" + Thread.currentThread().getName());
        // Same pattern as onCharacteristicWrite, serving enableNotification through notifyLock.
        this.owner.descriptorWritten = status == BluetoothGatt.GATT_SUCCESS;
        synchronized (this.owner.notifyLock) {
            this.owner.notifyLock.notify();
        }
    }
}

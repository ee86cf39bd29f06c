/*
 * Base for device wrappers around an Android BluetoothDevice. Identity is the wrapped device:
 * equals and hashCode delegate to it, so two wrappers of the same device are equal. Subclasses
 * supply connecting, writing, cancelling and releasing. releaseBondWait lets a thread waiting on
 * the bond process continue.
 */
package proguard.zenlevex.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import proguard.zenlevex.bond.DeviceInfo;
import proguard.zenlevex.bond.FtResult;

public abstract class AbstractBluetoothDevice {
    private BluetoothDevice device;
    private BondProcess bondProcess;

    public AbstractBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    private final String tag = getClass().getSimpleName();

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getBondState() {
        return device.getBondState();
    }

    /**
     * Does nothing when no bond process is set.
     */
    public void releaseBondWait(){
        if(bondProcess!=null){
            bondProcess.releaseLatch();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not a wrapper, including null, is unequal.
        if(o instanceof AbstractBluetoothDevice){
            return device.equals(((AbstractBluetoothDevice) o).getDevice());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    public abstract FtResult connect(Context context, StateListener stateListener);

    public abstract void cancel();

    public abstract FtResult write(byte[] bytes, int len, DataListener dataListener, int packetSize, Object extend);

    public abstract DeviceInfo getDeviceInfo();

    public abstract void release();
}

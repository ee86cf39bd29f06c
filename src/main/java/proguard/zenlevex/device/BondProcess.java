/*
 * Holds the latch and result flag that BondStateListener sets when a bond attempt ends, for a
 * thread waiting on the latch. Both fields are volatile because the receiver writes them on
 * another thread. Finalization unregisters the receiver and cancels a bond still in progress
 * through the hidden cancelBondProcess method, called by reflection.
 */
package proguard.zenlevex.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

public class BondProcess {
    private Context context;
    volatile CountDownLatch latch;
    volatile boolean bondSucceeded;
    private String tag;
    BluetoothDevice device;
    private BondStateListener receiver;

    @Override
    public void finalize() {
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        if(device.getBondState() == BluetoothDevice.BOND_BONDING){
            try {
                Method m = BluetoothDevice.class.getMethod("cancelBondProcess");
                boolean returnValue = (Boolean) m.invoke(device);
                Logger.debug(this.tag,returnValue);
            } catch (Exception e) {
                Logger.debug(this.tag, e.toString(), e);
            }
        }
    }



    /**
     * Releases a waiter without touching bondSucceeded, which keeps its last value.
     */
    public void releaseLatch() {
        if (latch != null) {
            latch.countDown();
        }
    }
}

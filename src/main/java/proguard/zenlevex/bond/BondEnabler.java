/*
 * Pairs with one remote device by address and reports the outcome through a BondCallback.
 * bondDevice records the address and asks the system to bond. The outcome arrives as bond-state
 * broadcasts, which reach the BondStateReceiver field only after register has been called. That
 * receiver and its helpers share timeoutTimer, bondAddress and listener with this class, using
 * them to start and cancel the timeout and to report success or failure.
 */
package proguard.zenlevex.bond;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.util.List;

public class BondEnabler {
    int timeoutMillis = 30000;
    CountDownTimer timeoutTimer;
    BondCallback listener;
    /**
     * The device bondDevice asked to pair; bond-state broadcasts of other devices are ignored.
     */
    String bondAddress;
    private Context context;

    private BluetoothAdapter adapter;

    private BluetoothManager manager;

    public BondEnabler(Context context, int timeout, BondCallback bondCallback) {
        this.context = context;
        // Keeps the larger of the given value and 30000 ms: 10000 yields 30000, and 45000 yields
        // 45000.
        this.timeoutMillis = timeout > timeoutMillis ? timeout : timeoutMillis;
        this.listener = bondCallback;
        adapter = BluetoothAdapter.getDefaultAdapter();
        manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

    }

    /**
     * Only devices with a live GATT connection are checked, so a device that is bonded but not
     * connected yields false.
     */
    public boolean isBonded(String address) {
        List<BluetoothDevice> list = manager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : list) {
            if (TextUtils.equals(device.getAddress(), address)) {
                if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return true;
                }
            }
        }
        return false;
    }

    public void bondDevice(String address) {
        // Stored before any check, so the receiver filters broadcasts for this address even when
        // the request fails.
        bondAddress = address;
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
        // createBond is public API only from KitKat on, so older systems fail at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            listener.onBondFailed();
            return;
        }

        // true only means the request started; the result comes later through the bond receiver.
        boolean result = remoteDevice.createBond();
        if (!result) {
            listener.onBondFailed();
        }

    }

    private final BroadcastReceiver bondReceiver = new BondStateReceiver(this);


    public void register() {
        Logger.debug("BluetoothBondEnable", ">>>> permission registerReceiver");
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bondReceiver, filter);
    }

    public void unregister() {
        Logger.debug("BluetoothBondEnable", ">>>> permission unregisterReceiver");
        if (context != null && bondReceiver != null) {
            bondReceiver.setOrderedHint(false);
            context.unregisterReceiver(bondReceiver);
        }

    }
}

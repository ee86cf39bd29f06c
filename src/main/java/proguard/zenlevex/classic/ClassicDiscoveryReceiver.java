/*
 * Turns classic Bluetooth discovery broadcasts into ScanListener calls for its ClassicScanner,
 * which registers it before starting discovery. Found devices pass the scanner's filters before
 * being reported, discovery start is forwarded, and discovery finish makes the scanner unregister
 * and clear its state before the listener is notified and dropped. The scanner's package-private
 * fields are the state both classes share.
 */
package proguard.zenlevex.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlevex.bluetooth.sdk.utils.Logger;

import proguard.zenlevex.bond.DeviceInfo;
import proguard.zenlevex.scan.ScanFilter;
import proguard.zenlevex.socket.BtDeviceBuilder;
import proguard.zenlevex.socket.LeBluetoothDevice;

class ClassicDiscoveryReceiver extends BroadcastReceiver {
    final ClassicScanner scanner;

    ClassicDiscoveryReceiver(ClassicScanner owner) {
        this.scanner = owner;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String name;
        LeBluetoothDevice classicDevice;
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            Logger.debug(this.scanner.tag, "ACTION_FOUND enter");
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            // The RSSI extra falls back to 1 when the broadcast carries none.
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 1);
            // Devices that report no name are dropped here, before any filter is checked.
            if (btDevice == null || name == null) {
                return;
            }
            // With no filters every named device is reported, whatever its RSSI.
            if (this.scanner.filters == null || this.scanner.filters.size() <= 0) {
                classicDevice = new BtDeviceBuilder(btDevice).setDeviceInfo(DeviceInfo.BLUETOOTH_CLASSIC).setRssi(rssi).build();
                if (this.scanner.listener != null) {
                    this.scanner.listener.onDeviceFound(classicDevice);
                }
            } else {
                // Filters are alternatives: the first whose non-null name and address match and
                // whose inclusive RSSI range holds the reading reports the device and ends the
                // loop.
                for (ScanFilter filter : this.scanner.filters) {
                    String filterName = filter.getName();
                    String filterAddress = filter.getAddress();
                    int maxRssi = filter.getMaxRssi();
                    int minRssi = filter.getMinRssi();
                    if ((filterName == null || filterName.equals(name)) && ((filterAddress == null || filterAddress.equals(btDevice.getAddress())) && rssi <= maxRssi && rssi >= minRssi)) {
                        classicDevice = new BtDeviceBuilder(btDevice).setDeviceInfo(DeviceInfo.BLUETOOTH_CLASSIC).setRssi(rssi).build();
                        if (this.scanner.listener != null) {
                            this.scanner.listener.onDeviceFound(classicDevice);
                            return;
                        }
                        return;
                    }
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            if (this.scanner.listener != null) {
                this.scanner.listener.onScanStarted();
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // destroy() unregisters the receiver and cancels the timeout before the listener hears
            // the end; the listener is cleared here since destroy() leaves it set.
            this.scanner.destroy();
            if (this.scanner.listener != null) {
                this.scanner.listener.onScanFinished();
                this.scanner.listener = null;
            }
        }
    }
}

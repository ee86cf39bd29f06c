/*
 * Receives BLE scan results for LeScanner, pulls the service UUIDs, name, manufacturer data and
 * raw record out of each, and tests them against the scanner's filters in onFound. Matching
 * devices are not reported on the callback's thread but posted to the scanner's handler as
 * FilteredFoundTask or UnfilteredFoundTask. A failed scan is ended through the scanner's stopScan.
 */
package proguard.zenlevex.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.util.Arrays;
import java.util.List;

import proguard.zenlevex.bluetooth.LeBluetoothDevice;
import proguard.zenlevex.bluetooth.LeBluetoothDeviceBuilder;
import proguard.zenlevex.bond.DeviceInfo;
import proguard.zenlevex.scan.ScanFilter;

class LeScanResultCallback extends ScanCallback {
    final LeScanner scanner;

    LeScanResultCallback(LeScanner owner) {
        this.scanner = owner;
    }

    public void onScanResult(int callbackType, ScanResult result) {
        Logger.debug(this.scanner.tag, "onScanResult enter - Thread id: " + Thread.currentThread().getName());
        Logger.debug(this.scanner.tag, "onScanResult enter : " + result.getDevice().getName());
        if (result != null) {
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            ScanRecord record = result.getScanRecord();
            // A result may come without a scan record; it then has no services, name or data.
            List<ParcelUuid> serviceUuids = record == null ? null : record.getServiceUuids();
            String deviceName = record == null ? null : record.getDeviceName();
            // Only the data stored under the scanner's manufacturerId is compared with a filter's
            // manufacturer data.
            byte[] manufacturerData = record == null ? null : record.getManufacturerSpecificData(this.scanner.manufacturerId);
            onFound(device, rssi, serviceUuids, deviceName, manufacturerData, record == null ? null : record.getBytes());
        }
    }

    /**
     * Applies the scanner's filters to one result and posts a match; LegacyLeScanCallback hands
     * its results here too.
     */
    void onFound(BluetoothDevice device, int rssi, List<ParcelUuid> serviceUuids, String deviceName, byte[] manufacturerData, byte[] scanRecord) {
        LeBluetoothDevice leDevice;
        int minRssi;
        if (deviceName != null) {
            // The name is trimmed before name and prefix filters see it, so a reported name with
            // trailing spaces still matches exactly.
            deviceName = deviceName.trim();
        }
        // With no filters every result is posted, without an RSSI check.
        if (this.scanner.filters == null || this.scanner.filters.size() <= 0) {
            leDevice = new LeBluetoothDeviceBuilder(device).setDeviceType(DeviceInfo.BLUETOOTH_LE).setRssi(rssi).setNameProvider(ScanRecordData.parseFromBytes(scanRecord)).build();
            // handler is null once the scanner was released, so late results are dropped.
            if (this.scanner.handler != null) {
                this.scanner.handler.post(new UnfilteredFoundTask(this, leDevice));
            }
        } else {
            // Filters are alternatives; within one filter each set criterion must hold: exact
            // name, exact address, byte-equal manufacturer data, all of the filter's UUIDs present
            // in the record, the name starting with namePrefix, and always the RSSI within the
            // inclusive min to max range. The first filter that passes posts the device and
            // returns, so each result is posted at most once.
            for (ScanFilter filter : this.scanner.filters) {
                String filterName = filter.getName();
                String namePrefix = filter.getNamePrefix();
                String filterAddress = filter.getAddress();
                byte[] filterManufacturerData = filter.getManufacturerData();
                List<ParcelUuid> filterUuids = filter.getServiceUuids();
                int maxRssi = filter.getMaxRssi();
                minRssi = filter.getMinRssi();
                if (!(filterName != null && !filterName.equals(deviceName)) && !(filterAddress != null && !filterAddress.equals(device.getAddress())) && ((filterManufacturerData == null || Arrays.equals(filterManufacturerData, manufacturerData)) && rssi <= maxRssi && rssi >= minRssi && ((filterUuids == null || (serviceUuids != null && serviceUuids.containsAll(filterUuids))) && (namePrefix == null || (deviceName != null && deviceName.startsWith(namePrefix)))))) {
                    leDevice = new LeBluetoothDeviceBuilder(device).setDeviceType(DeviceInfo.BLUETOOTH_LE).setRssi(rssi).setNameProvider(ScanRecordData.parseFromBytes(scanRecord)).build();
                    if (this.scanner.handler != null) {
                        this.scanner.handler.post(new FilteredFoundTask(this, leDevice));
                    }
                    return;
                }
            }
        }
    }

    public void onScanFailed(int errorCode) {
        Logger.error(this.scanner.tag, "onScanFailed errorCode = " + errorCode);
        // The scan never ran, so it ends as a stop does and the listener hears onScanFinished.
        this.scanner.stopScan();
    }
}

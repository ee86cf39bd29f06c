package proguard.zenlevex.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * The API 18 to 20 scan callback. It reads the advertisement itself, since there is no
 * ScanRecord, and applies LeScanResultCallback's filter rules.
 */
class LegacyLeScanCallback implements BluetoothAdapter.LeScanCallback {
    final LeScanResultCallback results;

    LegacyLeScanCallback(LeScanner owner) {
        this.results = new LeScanResultCallback(owner);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ScanRecordData record = ScanRecordData.parseFromBytes(scanRecord);
        if (device != null && record != null) {
            results.onFound(device, rssi, record.getServiceUuids(), record.getName(), record.getManufacturerSpecificData(results.scanner.manufacturerId), scanRecord);
        }
    }
}

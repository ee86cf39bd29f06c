/*
 * Starts GATT service discovery 600 ms after a successful connect; its outcome arrives in
 * onServicesDiscovered.
 */
package proguard.zenlevex.bluetooth;

import android.bluetooth.BluetoothGatt;

class ServiceDiscoveryTask implements Runnable {
    final BluetoothGatt gatt;

    final GattEventCallback owner;

    ServiceDiscoveryTask(GattEventCallback owner, BluetoothGatt gatt) {
        this.owner = owner;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        this.gatt.discoverServices();
    }
}

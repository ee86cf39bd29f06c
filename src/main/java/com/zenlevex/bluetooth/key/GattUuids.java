/*
 * Holds the UUID sets for seven GATT profiles and, through selectServiceProfile, picks one to
 * match a device's discovered services. Each profile is a service UUID with a write and a notify
 * characteristic UUID. The chosen trio is copied into the mutable static fields serviceUuid,
 * writeUuid and notifyUuid, which FTBluetoothJKey.sendDataAsync reads when it builds the UUID set
 * for a BLE write. All of this state is static and shared by the whole process, so a later
 * successful selection replaces an earlier one.
 */
package com.zenlevex.bluetooth.key;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public class GattUuids {
    /**
     * Stays null until selectServiceProfile finds a match; writeUuid and notifyUuid below are set
     * together with it.
     */
    public static UUID serviceUuid = null;
    public static UUID writeUuid = null;
    public static UUID notifyUuid = null;
    /**
     * The standard Client Characteristic Configuration Descriptor UUID (0x2902 on the Bluetooth
     * base UUID). selectServiceProfile never changes it, so every profile uses this same
     * descriptor.
     */
    public static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Each numbered group of service, write, notify and descriptor UUIDs forms one profile;
     * selectServiceProfile copies only the service, write and notify UUIDs of a group.
     */
    public static final UUID service1Uuid = UUID.fromString("46540001-0001-00c3-0000-465453414645");
    public static final UUID write1Uuid = UUID.fromString("46540002-0001-00c3-0000-465453414645");
    public static final UUID notify1Uuid = UUID.fromString("46540003-0001-00c3-0000-465453414645");
    public static final UUID descriptor1Uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID service2Uuid = UUID.fromString("46540001-0001-00c4-0000-465453414645");
    public static final UUID write2Uuid = UUID.fromString("46540002-0001-00c4-0000-465453414645");
    public static final UUID notify2Uuid = UUID.fromString("46540003-0001-00c4-0000-465453414645");
    public static final UUID descriptor2Uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID service3Uuid = UUID.fromString("46540001-0001-00c3-0001-465453414645");
    public static final UUID write3Uuid = UUID.fromString("46540002-0001-00c3-0001-465453414645");
    public static final UUID notify3Uuid = UUID.fromString("46540003-0001-00c3-0001-465453414645");
    public static final UUID descriptor3Uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID service4Uuid = UUID.fromString("48eb9001-f352-5fa0-9b06-8fcaa22602cf");
    public static final UUID write4Uuid = UUID.fromString("48eb9002-f352-5fa0-9b06-8fcaa22602cf");
    public static final UUID notify4Uuid = UUID.fromString("48eb9003-f352-5fa0-9b06-8fcaa22602cf");
    public static final UUID descriptor4Uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID service5Uuid = UUID.fromString("0000FFFD-0000-1000-8000-00805f9b34fb");
    public static final UUID write5Uuid = UUID.fromString("F1D0FFF1-DEAA-ECEE-B42F-C9BA7ED623BB");
    public static final UUID notify5Uuid = UUID.fromString("F1D0FFF2-DEAA-ECEE-B42F-C9BA7ED623BB");
    public static final UUID descriptor5Uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID service6Uuid = UUID.fromString("46540001-0001-00c3-0001-465453414645");
    public static final UUID write6Uuid = UUID.fromString("46540002-0001-00c3-0001-465453414645");
    public static final UUID notify6Uuid = UUID.fromString("46540003-0001-00c3-0001-465453414645");
    public static final UUID descriptor6Uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID service7Uuid = UUID.fromString("46540001-0007-00c6-0003-465453414645");
    public static final UUID write7Uuid = UUID.fromString("46540002-0007-00c6-0003-465453414645");
    public static final UUID notify7Uuid = UUID.fromString("46540003-0007-00c6-0003-465453414645");
    public static final UUID descriptor7Uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Public and not final, so any caller can replace it; it lists three of the service UUIDs in
     * the order 3, 2, 1.
     */
    public static UUID[] serviceUuids = new UUID[]{
            service3Uuid, service2Uuid, service1Uuid
    };

    /**
     * Suppresses lint's API-level warning for the BluetoothGattService calls below.
     */
    @SuppressLint("NewApi")
    public static boolean selectServiceProfile(List<BluetoothGattService> services){
        // A null list returns false without touching the fields, so an earlier selection stays in
        // force.
        if (services == null)return false;
        // The outer loop over services decides the winner: the first service in list order that
        // matches any known UUID is chosen, whatever the order of the branches. For example, a
        // list [service4, service2] selects profile 4.
        for (BluetoothGattService gattService : services) {
            if (gattService.getUuid().equals(service2Uuid)) {
                serviceUuid = service2Uuid;
                writeUuid = write2Uuid;
                notifyUuid = notify2Uuid;
                // Returning at once stops a later service in the list from overwriting the fields
                // just set.
                return true;
            } else if (gattService.getUuid().equals(service1Uuid)) {
                serviceUuid = service1Uuid;
                writeUuid = write1Uuid;
                notifyUuid = notify1Uuid;
                return true;
            } else if (gattService.getUuid().equals(service3Uuid)) {
                serviceUuid = service3Uuid;
                writeUuid = write3Uuid;
                notifyUuid = notify3Uuid;
                return true;
            } else if (gattService.getUuid().equals(service4Uuid)) {
                serviceUuid = service4Uuid;
                writeUuid = write4Uuid;
                notifyUuid = notify4Uuid;
                return true;
            }else if (gattService.getUuid().equals(service5Uuid)) {
                serviceUuid = service5Uuid;
                writeUuid = write5Uuid;
                notifyUuid = notify5Uuid;
                return true;
            } else if (gattService.getUuid().equals(service6Uuid)) {
                serviceUuid = service6Uuid;
                writeUuid = write6Uuid;
                notifyUuid = notify6Uuid;
                return true;
            } else if (gattService.getUuid().equals(service7Uuid)) {
                serviceUuid = service7Uuid;
                writeUuid = write7Uuid;
                notifyUuid = notify7Uuid;
                return true;
            }
        }
        // Reached on an empty list or when nothing matches; the fields keep their previous values,
        // which are still null if no selection has ever succeeded.
        return false;
    }
}

/*
 * Holds the seven UUIDs for a GATT exchange. writeData looks up the write service and
 * characteristic; enableNotification looks up the notify service, characteristic and descriptor.
 */
package proguard.zenlevex.bluetooth;

import java.util.UUID;

public class GattUuids {
    private UUID writeServiceUuid;
    private UUID secondaryUuid;
    private UUID notifyServiceUuid;
    private UUID writeCharacteristicUuid;
    private UUID extraUuid;
    private UUID notifyCharacteristicUuid;
    private UUID descriptorUuid;

    /**
     * Arguments are stored as given; write and notify UUIDs are interleaved in this order, so
     * swapping two of them sends lookups to the wrong service or characteristic.
     */
    public GattUuids(UUID writeService, UUID secondary, UUID notifyService,
                     UUID writeChar, UUID extra, UUID notifyChar, UUID descriptor) {
        this.writeServiceUuid = writeService;
        this.secondaryUuid = secondary;
        this.notifyServiceUuid = notifyService;
        this.writeCharacteristicUuid = writeChar;
        this.extraUuid = extra;
        this.notifyCharacteristicUuid = notifyChar;
        this.descriptorUuid = descriptor;
    }

    public UUID getWriteServiceUuid() {
        return writeServiceUuid;
    }

    public UUID getNotifyServiceUuid() {
        return notifyServiceUuid;
    }

    public UUID getWriteCharacteristicUuid() {
        return writeCharacteristicUuid;
    }

    public UUID getNotifyCharacteristicUuid() {
        return notifyCharacteristicUuid;
    }

    public UUID getDescriptorUuid() {
        return descriptorUuid;
    }
}

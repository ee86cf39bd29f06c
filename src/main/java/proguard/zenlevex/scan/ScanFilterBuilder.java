/*
 * Assembles a ScanFilter whose RSSI range defaults to -100 through 0 and whose UUID list starts
 * empty, not null; name, prefix, address and manufacturer data stay null, so those checks are
 * skipped.
 */
package proguard.zenlevex.scan;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ScanFilterBuilder {
    private String name;
    private String namePrefix;
    private String address;
    private byte[] manufacturerData;
    private List<ParcelUuid> serviceUuids = new ArrayList<>();
    private int maxRssi = 0;
    private int minRssi = -100;

    public ScanFilterBuilder addServiceUuids(UUID[] uuids) {
        if (uuids != null && uuids.length > 0) {
            for (UUID serviceUuid : uuids) {
                // Each UUID is wrapped in ParcelUuid, the type the scan callback compares against.
                this.serviceUuids.add(new ParcelUuid(serviceUuid));
            }
        }
        return this;
    }

    public ScanFilter build() {
        return new ScanFilter(this.name, this.namePrefix, this.address, this.serviceUuids, this.manufacturerData, this.maxRssi, this.minRssi);
    }
}

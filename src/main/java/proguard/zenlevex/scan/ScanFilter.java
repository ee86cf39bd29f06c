/*
 * Holds one immutable set of scan criteria that LeScanResultCallback and ClassicDiscoveryReceiver
 * test each found device against. A null name, prefix, address, manufacturer data or UUID list
 * means that check is skipped, while minRssi and maxRssi always bound the reading inclusively.
 * Classic scanning uses only name, address and the RSSI range.
 */
package proguard.zenlevex.scan;

import android.os.ParcelUuid;

import java.util.List;

public final class ScanFilter {
    private final String address;
    private final String name;
    private final String namePrefix;
    private final byte[] manufacturerData;
    private final List<ParcelUuid> serviceUuids;
    private final int maxRssi;
    private final int minRssi;

    /**
     * Package-private, so filters are made through ScanFilterBuilder.
     */
    ScanFilter(String name, String namePrefix, String address, List<ParcelUuid> serviceUuids, byte[] manufacturerData, int maxRssi, int minRssi) {
        this.name = name;
        this.namePrefix = namePrefix;
        this.serviceUuids = serviceUuids;
        this.address = address;
        this.manufacturerData = manufacturerData;
        this.maxRssi = maxRssi;
        this.minRssi = minRssi;
    }

    public String getName() {
        return this.name;
    }

    public String getNamePrefix() {
        return this.namePrefix;
    }

    public String getAddress() {
        return this.address;
    }

    public List<ParcelUuid> getServiceUuids() {
        return this.serviceUuids;
    }

    public byte[] getManufacturerData() {
        return this.manufacturerData;
    }

    public int getMaxRssi() {
        return this.maxRssi;
    }

    public int getMinRssi() {
        return this.minRssi;
    }
}

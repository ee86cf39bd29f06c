/*
 * Parses raw BLE advertisement bytes into a local name, a list of service UUIDs and manufacturer
 * data keyed by company id. parseFromBytes walks the length-type-data structures and handles each
 * one by its type, and addUuids widens the short UUID forms onto the Bluetooth base UUID.
 * getServiceUuids returns the live list, not a copy.
 */
package proguard.zenlevex.le;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The data structures of one advertisement: local name, service UUIDs and manufacturer data.
 * Before API 21 there is no ScanRecord, so the legacy scan reads them from here.
 */
public final class ScanRecordData implements NameProvider {
    /**
     * Advertising data type codes from the Bluetooth assigned numbers; partial and complete lists
     * are treated alike.
     */
    private static final int TYPE_UUID16_PARTIAL = 0x02;
    private static final int TYPE_UUID16 = 0x03;
    private static final int TYPE_UUID32_PARTIAL = 0x04;
    private static final int TYPE_UUID32 = 0x05;
    private static final int TYPE_UUID128_PARTIAL = 0x06;
    private static final int TYPE_UUID128 = 0x07;
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private String name;
    private final List<ParcelUuid> serviceUuids = new ArrayList<>();
    private final SparseArray<byte[]> manufacturerData = new SparseArray<>();

    /**
     * Reads each length-type-data structure up to the first zero length. A structure that runs
     * past the end of the bytes ends the reading. Null bytes give null.
     */
    public static ScanRecordData parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ScanRecordData data = new ScanRecordData();
        int pos = 0;
        while (pos < scanRecord.length) {
            // The length byte counts the type byte plus the data. The bytes 03 03 0F 18 give
            // length 3, type 0x03 and two data bytes, and the next structure starts at pos 4.
            int length = scanRecord[pos] & 0xFF;
            // A zero length marks the end of the significant part. A structure whose length would
            // reach past the array stops the parse but keeps whatever was read before it.
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            int start = pos + 2;
            int dataLength = length - 1;
            switch (type) {
                case TYPE_UUID16_PARTIAL:
                case TYPE_UUID16:
                    data.addUuids(scanRecord, start, dataLength, 2);
                    break;
                case TYPE_UUID32_PARTIAL:
                case TYPE_UUID32:
                    data.addUuids(scanRecord, start, dataLength, 4);
                    break;
                case TYPE_UUID128_PARTIAL:
                case TYPE_UUID128:
                    data.addUuids(scanRecord, start, dataLength, 16);
                    break;
                case TYPE_SHORT_NAME:
                case TYPE_COMPLETE_NAME:
                    // The short and complete names write the same field, so the last one in the
                    // record wins.
                    data.name = new String(scanRecord, start, dataLength, StandardCharsets.UTF_8);
                    break;
                case TYPE_MANUFACTURER_DATA:
                    // With fewer than two bytes there is no company id, and the structure is
                    // skipped.
                    if (dataLength >= 2) {
                        // The company id comes first, little-endian.
                        int id = (scanRecord[start] & 0xFF) | (scanRecord[start + 1] & 0xFF) << 8;
                        byte[] value = new byte[dataLength - 2];
                        System.arraycopy(scanRecord, start + 2, value, 0, value.length);
                        // A repeated company id replaces the earlier data.
                        data.manufacturerData.put(id, value);
                    }
                    break;
                default:
                    break;
            }
            pos += 1 + length;
        }
        return data;
    }

    // UUIDs are sent little-endian; 16- and 32-bit ones stand in the Bluetooth base UUID.
    private void addUuids(byte[] bytes, int start, int length, int size) {
        // Reads whole UUIDs only: 5 data bytes with size 2 give two UUIDs, and the last byte is
        // ignored.
        for (int offset = start; offset + size <= start + length; offset += size) {
            long msb = 0;
            long lsb = 0;
            if (size == 16) {
                // Bytes arrive little-endian, so byte 15 becomes the most significant byte of msb.
                for (int i = 15; i >= 8; i--) {
                    msb = msb << 8 | (bytes[offset + i] & 0xFF);
                }
                for (int i = 7; i >= 0; i--) {
                    lsb = lsb << 8 | (bytes[offset + i] & 0xFF);
                }
            } else {
                long value = 0;
                for (int i = size - 1; i >= 0; i--) {
                    value = value << 8 | (bytes[offset + i] & 0xFF);
                }
                // The top 32 bits of the base UUID's msb are zero, so OR places the short value
                // there. The bytes 0F 18 give 0x180F, and the result is
                // 0000180f-0000-1000-8000-00805f9b34fb.
                msb = BASE_UUID.getMostSignificantBits() | value << 32;
                lsb = BASE_UUID.getLeastSignificantBits();
            }
            serviceUuids.add(new ParcelUuid(new UUID(msb, lsb)));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public byte[] getManufacturerSpecificData(int manufacturerId) {
        // Null when the advertisement carried no data for this id.
        return manufacturerData.get(manufacturerId);
    }
}

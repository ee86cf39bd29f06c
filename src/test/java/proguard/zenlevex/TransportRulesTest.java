/*
 * Checks the rules the transport depends on, with no key or connection. It covers how FrameCodec
 * splits a request into packets and rebuilds it, how GattUuids picks a service profile, how
 * ScanRecordData reads raw advertisement bytes, and how FtResult codes map to FTBtKeyErrCode.
 * FrameCodec keeps its receive state in static members, so each receive round starts with reset.
 */
package proguard.zenlevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.GattUuids;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import proguard.zenlevex.bond.FtResult;
import proguard.zenlevex.codec.FrameCodec;
import proguard.zenlevex.le.ScanRecordData;

/** The frame, profile, advertisement and result-code rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TransportRulesTest {

    @Test
    public void longRequestSplitsIntoNumberedPacketsAndReassembles() {
        // At 20 bytes per packet, 45 bytes split into three packets. The first holds 0x83, the
        // length 0x002D big-endian and 17 data bytes. The second holds sequence 0 and 19 bytes.
        // The third holds sequence 1 and the last 9 bytes, so it is 10 long.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        List<byte[]> packets = FrameCodec.split(data, 20);
        assertEquals(3, packets.size());
        assertArrayEquals(new byte[]{(byte) 0x83, 0, 45, 0, 1}, Arrays.copyOf(packets.get(0), 5));
        assertEquals(20, packets.get(0).length);
        assertEquals(0, packets.get(1)[0]);
        assertEquals(1, packets.get(2)[0]);
        assertEquals(10, packets.get(2).length);
        FrameCodec.reset();
        for (byte[] packet : packets) {
            assertTrue(FrameCodec.receive(packet, packet.length));
        }
        assertTrue(FrameCodec.isReceiveFinish);
        assertArrayEquals(data, FrameCodec.assemble());
        FrameCodec.reset();
        assertFalse("a continuation without a header", FrameCodec.receive(packets.get(1), packets.get(1).length));
        // A new header starts the count afresh after a transfer that stopped part way.
        FrameCodec.receive(packets.get(0), packets.get(0).length);
        // The loop sends packets.get(0) again, so a second header follows the first and the
        // transfer completes from it.
        for (byte[] packet : packets) {
            FrameCodec.receive(packet, packet.length);
        }
        assertTrue(FrameCodec.isReceiveFinish);
    }

    @Test
    public void serviceProfileIsPickedFromTheOfferedServices() {
        UUID battery = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        // Null, and a list with only the battery service, give false. With the profile 4 service
        // among others it gives true, and the chosen UUIDs are read back from static fields.
        assertFalse(GattUuids.selectServiceProfile(null));
        assertFalse(GattUuids.selectServiceProfile(Collections.singletonList(new BluetoothGattService(battery, 0))));
        assertTrue(GattUuids.selectServiceProfile(Arrays.asList(new BluetoothGattService(battery, 0),
                new BluetoothGattService(GattUuids.service4Uuid, 0))));
        assertEquals(GattUuids.service4Uuid, GattUuids.serviceUuid);
        assertEquals(GattUuids.write4Uuid, GattUuids.writeUuid);
        assertEquals(GattUuids.notify4Uuid, GattUuids.notifyUuid);
    }

    @Test
    public void advertisementGivesNameServicesAndManufacturerData() {
        // A 128-bit UUID travels little-endian in an advertisement, so the low 64 bits go first,
        // least significant byte first, then the high 64 bits.
        byte[] service7 = new byte[16];
        long lsb = GattUuids.service7Uuid.getLeastSignificantBits();
        long msb = GattUuids.service7Uuid.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            service7[i] = (byte) (lsb >>> (8 * i));
            service7[i + 8] = (byte) (msb >>> (8 * i));
        }
        // Each structure is a length that counts the type and data, then the type. The name has
        // six characters, so its length is 7. The 16-bit list holds 0x180F low byte first. The
        // 128-bit list is 16 bytes, so its length is 17. The manufacturer data is an id of two
        // bytes and three data bytes, so its length is 6.
        byte[] ad = concat(new byte[]{2, 0x01, 0x06, 7, 0x09, 'F', 'T', '-', 'K', 'E', 'Y', 3, 0x03, 0x0F, 0x18, 17, 0x07},
                service7, new byte[]{6, (byte) 0xFF, 0x6E, 0x09, 1, 2, 3});
        ScanRecordData record = ScanRecordData.parseFromBytes(ad);
        assertEquals("FT-KEY", record.getName());
        // The 16-bit 0x180F is expanded on the Bluetooth base UUID, and the list keeps
        // advertisement order.
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"), new ParcelUuid(GattUuids.service7Uuid)),
                record.getServiceUuids());
        // The id is little-endian: 0x09 * 256 + 0x6E = 2414. An id that is not advertised gives
        // null.
        assertArrayEquals(new byte[]{1, 2, 3}, record.getManufacturerSpecificData(2414));
        assertNull(record.getManufacturerSpecificData(76));
    }

    @Test
    public void eachResultMapsToTheAppsCode() {
        // Paired by index with results. Both the notify-open failure and the send failure map to
        // FT_BTkey_SEND_DATA_FAILED.
        FTBtKeyErrCode[] expected = {
                FTBtKeyErrCode.FT_BTKey_SUCCESS, FTBtKeyErrCode.FT_BTkey_FAILED, FTBtKeyErrCode.FT_BTkey_PARA_ERR,
                FTBtKeyErrCode.FT_BTkey_BT_NOT_SUPPORT, FTBtKeyErrCode.FT_BTkey_BT_NOT_ENABLED,
                FTBtKeyErrCode.FT_BTkey_ENABLE_BT_FAILED, FTBtKeyErrCode.FT_BTkey_BLE_NOT_SUPPORT,
                FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED, FTBtKeyErrCode.FT_BTkey_SEND_DATA_FAILED,
                FTBtKeyErrCode.FT_BTkey_SEND_DATA_FAILED};
        FtResult[] results = {FtResult.FT_SUCCESS, FtResult.FT_FAILED, FtResult.FT_INVALID_PARAMETER,
                FtResult.FT_BT_NOT_SUPPORT, FtResult.FT_BT_NOT_ENABLED, FtResult.FT_ENABLE_BT_FAIL,
                FtResult.FT_BLE_NOT_SUPPORT, FtResult.FT_BT_NOT_CONNECTED, FtResult.FT_OPEN_NOTIFY_FAIL,
                FtResult.FT_SEND_DATA_FAIL};
        for (int i = 0; i < results.length; i++) {
            assertEquals(results[i].name(), expected[i], FTBtKeyErrCode.mapErrorCode(results[i].getCode()));
        }
    }

    /**
     * Appends each part by growing the array; with no parts the result is empty.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }
}

/*
 * Drives FTBluetoothJKey down its failure paths as an app would meet them. Each test sets a
 * condition on the leKey or classicKey from KeyTestBase, such as pairing, link behavior, answering
 * or the advertised service, or on a Robolectric shadow. It then calls the facade and checks
 * either the returned FTBtKeyErrCode or the callback text logged in events, through events.await.
 * The inherited scan and connect helpers bring the facade to the state a test starts from.
 */
package com.zenlevex.bluetooth.key.jkey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.standin.Key;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The faults the jobs rest on, through FTBluetoothJKey as an app meets them. */
public class KeyFaultsTest extends KeyTestBase {
    /**
     * Five bytes used wherever the content of the request does not matter.
     */
    private static final byte[] REQUEST = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};

    @Test
    public void callsBeforeInitializeAndBadArgumentsAreRefused() {
        // Before Initialize, every entry point returns NOT_INIT even with null arguments, so the
        // initialization check runs before any argument check.
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_INIT, jKey.ftBTKeyComm_StartScan(LE, 1, events));
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_INIT, jKey.ftBTKeyComm_Connect(null, 1, events));
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_INIT, jKey.ftBTKeyComm_ConnectDirectly(LE, LE_ADDRESS, 1, events));
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_INIT, jKey.ftBTKeyComm_Disconnect(null));
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_INIT, jKey.ftBTKeyComm_SendAndRecvAsync(null, REQUEST, 5, 1, events));
        jKey.ftBTKeyComm_Initialize();
        // 5 is not a known communication type.
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, jKey.ftBTKeyComm_StartScan(5, 1, events));
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, jKey.ftBTKeyComm_StartScan(LE, 1, null));
        // The same call that gave NOT_INIT above now fails on its null device.
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, jKey.ftBTKeyComm_Connect(null, 1, events));
        // An empty address is refused at once rather than being searched for.
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, jKey.ftBTKeyComm_ConnectDirectly(LE, "", 1, events));
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, jKey.ftBTKeyComm_Disconnect(null));
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR, jKey.ftBTKeyComm_SendAndRecvAsync(null, REQUEST, 5, 1, events));
    }

    @Test
    public void bluetoothOffAndMissingHaveTheirOwnCodes() {
        // Initialize fails while Bluetooth is off and succeeds once it is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_ENABLED, jKey.ftBTKeyComm_Initialize());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_Initialize());
        // Turning Bluetooth off after Initialize is still caught, so each call checks the adapter
        // again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_ENABLED, jKey.ftBTKeyComm_StartScan(LE, 1, events));
        // With Bluetooth unsupported, NOT_SUPPORT is returned even though the adapter is also off.
        // CheckBtEnv(true) returns the same code instead of trying to switch Bluetooth on.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_SUPPORT, jKey.ftBTKeyComm_StartScan(LE, 1, events));
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_SUPPORT, jKey.ftBTKeyComm_CheckBtEnv(true));
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_SUPPORT, jKey.ftBTKeyComm_Initialize());
    }

    @Test
    public void connectFindsOnlyDevicesOfTheCurrentScanAndOnlyWhenNotConnected() {
        FTBluetoothDevice leDevice = connect(LE);
        // A second connect to a device that is already connected is refused.
        assertEquals(FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED, jKey.ftBTKeyComm_Connect(leDevice, 1, events));
        jKey.ftBTKeyComm_Disconnect(leDevice);
        events.await("disconnected");
        scan(CLASSIC);
        // After a classic scan, the LE device from the earlier scan is no longer found, so a new
        // scan replaces the devices that can be connected to.
        assertEquals(FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED, jKey.ftBTKeyComm_Connect(leDevice, 1, events));
    }

    @Test
    public void pairingThatIsRefusedOrFailsAtOnceReportsBondFailed() {
        // Both transports report a refused or failed pairing as BOND_FAILED through the connect
        // callback.
        leKey.pairing = Key.Pairing.REFUSES;
        connect(LE, "connectFail FT_BTkey_BOND_FAILED");
        // Cleared so that the classic attempt's result is looked for on its own.
        events.log.clear();
        classicKey.pairing = Key.Pairing.FAILS;
        connect(CLASSIC, "connectFail FT_BTkey_BOND_FAILED");
    }

    @Test
    public void leScanThatFailsToStartReportsScanStopped() {
        jKey.ftBTKeyComm_Initialize();
        jKey.ftBTKeyComm_StartScan(LE, 30, events);
        // Fires a registration failure on every LE scan callback the shadow holds; the facade must
        // still end the scan with scanStopped.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        }
        events.await("scanStopped");
    }

    @Test
    public void connectAgainWhileConnectingKeepsTheOneAttempt() {
        // A silent link leaves the first connect pending, so the second connect arrives while it
        // is still in progress.
        leKey.link = Key.Link.SILENT;
        FTBluetoothDevice leDevice = scan(LE);
        jKey.ftBTKeyComm_Connect(leDevice, 30, events);
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_Connect(leDevice, 30, events));
        // One GATT on the device means the second connect did not open another.
        assertEquals(1, shadowOf(leKey.device).getBluetoothGatts().size());
        jKey.ftBTKeyComm_Finalize();
        classicKey.link = Key.Link.SILENT;
        // Finalize ends this instance, so a fresh one is fetched for the classic half of the test.
        jKey = FTBluetoothJKey.getInstance(RuntimeEnvironment.getApplication());
        FTBluetoothDevice classicDevice = scan(CLASSIC);
        jKey.ftBTKeyComm_Connect(classicDevice, 30, events);
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_Connect(classicDevice, 30, events));
        // Exactly one receiver for ACL_CONNECTED means the second classic connect registered
        // nothing more.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(BluetoothDevice.ACTION_ACL_CONNECTED)).count());
    }

    @Test
    public void keyThatNeverAnswersTimesOut() {
        leKey.link = Key.Link.SILENT;
        connect(LE, "connectFail FT_BTkey_CONNECT_TIMEOUT");
    }

    @Test
    public void keyThatRefusesIsRetriedTwiceThenFails() {
        leKey.link = Key.Link.REFUSES;
        connect(LE, "connectFail FT_BTkey_CONNECT_FAILED");
        // Three GATTs: the first attempt and two retries.
        assertEquals(3, shadowOf(leKey.device).getBluetoothGatts().size());
    }

    @Test
    public void connectDirectlyToAnAddressNotFoundFails() {
        jKey.ftBTKeyComm_Initialize();
        // The address belongs to no key added to the phone; the failure arrives through the
        // callback, not the return value.
        jKey.ftBTKeyComm_ConnectDirectly(LE, "20:19:06:00:00:77", 1, events);
        events.await("connectFail FT_BTkey_FIND_DEVICE_FAILED");
    }

    @Test
    public void classicLinkDroppedByTheKeyReportsDisconnected() {
        connect(CLASSIC);
        // Sends the broadcast the platform sends when an ACL link drops.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, classicKey.device));
        events.await("disconnected");
    }

    @Test
    public void classicLinkThatBreaksOrEndsReportsDisconnectedAndConnectsAgain() throws Exception {
        // Runs once with a broken drop and once with a clean one. Connecting again in the second
        // round shows the first drop left the facade able to reconnect.
        for (boolean cleanly : new boolean[]{false, true}) {
            FTBluetoothDevice device = connect(CLASSIC);
            // A completed exchange first puts the link in use before it is dropped.
            jKey.ftBTKeyComm_SendAndRecvAsync(device, REQUEST, REQUEST.length, 2, events);
            events.await("data");
            classicKey.drop(cleanly);
            events.await("disconnected");
            // Cleared so that the next round's awaits need new events.
            events.log.clear();
        }
    }

    @Test
    public void sendNeedsAConnection() {
        FTBluetoothDevice device = scan(LE);
        // The device was scanned but never connected.
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED, jKey.ftBTKeyComm_SendAndRecvAsync(device, REQUEST, 5, 1, events));
    }

    @Test
    public void unansweredSendRefusesTheNextUntilItTimesOut() {
        // The key takes requests but never replies, so the first send stays pending.
        leKey.answers = false;
        FTBluetoothDevice device = connect(LE);
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_SendAndRecvAsync(device, REQUEST, 5, 1, events));
        // While the first send is pending, a second is refused, and the first one later ends in
        // RECV_DATA_TIMEOUT.
        assertEquals(FTBtKeyErrCode.FT_BTkey_SEND_DATA_FAILED, jKey.ftBTKeyComm_SendAndRecvAsync(device, REQUEST, 5, 1, events));
        events.await("recvFail FT_BTkey_RECV_DATA_TIMEOUT");
    }

    @Test
    public void keyWithoutAKnownProfileCannotBeSentTo() {
        // The key serves a service other than the one the facade looks for: connecting works, but
        // a send finds no matching characteristic.
        leKey.service = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        FTBluetoothDevice device = connect(LE);
        assertEquals(FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL, jKey.ftBTKeyComm_SendAndRecvAsync(device, REQUEST, 5, 1, events));
    }

    @Test
    @Config(shadows = SecondWriteRefused.class)
    public void requestWithAPacketThePhoneRefusesFailsToSend() {
        FTBluetoothDevice device = connect(LE);
        // Forty bytes span several packets, so there is a second write for the shadow to refuse.
        byte[] request = new byte[40];
        assertEquals(FTBtKeyErrCode.FT_BTkey_SEND_DATA_FAILED, jKey.ftBTKeyComm_SendAndRecvAsync(device, request, request.length, 2, events));
    }

    /** The phone's stack refuses the second characteristic write of a test. */
    @Implements(BluetoothGatt.class)
    public static class SecondWriteRefused extends ShadowBluetoothGatt {
        /**
         * Static so the count covers every BluetoothGatt the test uses.
         */
        static final AtomicInteger writes = new AtomicInteger();

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // Only the second write returns false, without reaching the parent shadow; every other
            // write is passed on.
            return writes.incrementAndGet() != 2 && super.writeCharacteristic(characteristic);
        }
    }

    @Test
    public void linkLostWhileWaitingReportsBrokenConnection() {
        leKey.answers = false;
        FTBluetoothDevice device = connect(LE);
        jKey.ftBTKeyComm_SendAndRecvAsync(device, REQUEST, 5, 2, events);
        // Drops the link while the reply is awaited.
        shadowOf(shadowOf(leKey.device).getBluetoothGatts().get(0)).notifyDisconnection(LE_ADDRESS);
        events.await("recvFail FT_BTkey_CONNECTION_BROKEN");
    }
}

/*
 * Runs each normal job of FTBluetoothJKey through its public calls: initialize, environment check,
 * LE and classic scan, stop, connect, connect by address, send and receive on both transports,
 * disconnect, finalize, version and language. A final test covers LocationPermissionChecker. Tests
 * reach their starting state through the inherited scan and connect helpers and read results from
 * events.log, events.reply and events.await, and they poll with Phone.waitFor where a result comes
 * later.
 */
package com.zenlevex.bluetooth.key.jkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageInfo;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.sdk.bluetoothutil.LocationPermissionChecker;
import com.zenlevex.bluetooth.standin.Key;
import com.zenlevex.bluetooth.standin.Phone;
import com.zenlevex.bluetooth.standin.StandInBluetoothAdapter;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** One test a job, each through FTBluetoothJKey as an app calls it. */
public class KeyJobsTest extends KeyTestBase {

    @Test
    public void initializeSucceedsWithBluetoothOn() {
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_Initialize());
    }

    @Test
    public void checkBtEnvSwitchesBluetoothOnWhenAsked() {
        // CheckBtEnv(false) only reports the state: with the adapter off it returns NOT_ENABLED
        // and does not switch it on.
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_CheckBtEnv(false));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(FTBtKeyErrCode.FT_BTkey_BT_NOT_ENABLED, jKey.ftBTKeyComm_CheckBtEnv(false));
        // It waits for the STATE_ON broadcast, which the main thread delivers.
        CompletableFuture<FTBtKeyErrCode> result = CompletableFuture.supplyAsync(() -> jKey.ftBTKeyComm_CheckBtEnv(true));
        // waitFor returns whether the condition held within the limit, so false means
        // CheckBtEnv(true) was still blocked.
        assertTrue(Phone.waitFor(result::isDone, 3000));
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, result.join());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void leScanReportsEachKeyWithTheServiceUntilTheTimeout() {
        // A result without a scan record, which the platform allows, is no key.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("20:19:06:00:00:08"), null, -70, 0));
        jKey.ftBTKeyComm_Initialize();
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_StartScan(LE, 1, events));
        events.await("scanStopped");
        // The record-less device is missing from the log, and the events come in the order
        // started, found, stopped.
        assertEquals(Arrays.asList("scanStarted", "found " + LE_ADDRESS, "scanStopped"), events.log);
    }

    @Test
    public void classicScanReportsKeysFromDiscoveryUntilTheTimeout() {
        jKey.ftBTKeyComm_Initialize();
        // A start the phone refuses leaves nothing behind to hear the next scan twice.
        StandInBluetoothAdapter.refusesDiscovery = true;
        // A refused discovery is returned as the general FAILED code.
        assertEquals(FTBtKeyErrCode.FT_BTkey_FAILED, jKey.ftBTKeyComm_StartScan(CLASSIC, 1, events));
        StandInBluetoothAdapter.refusesDiscovery = false;
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_StartScan(CLASSIC, 1, events));
        events.await("scanStopped");
        // A single found entry for the key shows it was not reported twice.
        assertEquals(Arrays.asList("scanStarted", "found " + CLASSIC_ADDRESS, "scanStopped"), events.log);
    }

    @Test
    public void stopScanEndsTheScanAtOnce() {
        jKey.ftBTKeyComm_Initialize();
        jKey.ftBTKeyComm_StartScan(LE, 30, events);
        jKey.ftBTKeyComm_StopScan();
        // A pause, so that any late scan result would show up in the log.
        Phone.waitFor(() -> false, 200);
        assertEquals(Arrays.asList("scanStarted", "scanStopped"), events.log);
    }

    @Test
    public void leConnectPairsThenReportsConnected() {
        connect(LE);
        // Checks that connecting is logged before connected.
        assertTrue(events.log.indexOf("connecting") < events.log.indexOf("connected"));
    }

    @Test
    public void classicConnectPairsThenReportsConnected() {
        connect(CLASSIC);
        assertTrue(events.log.indexOf("connecting") < events.log.indexOf("connected"));
    }

    @Test
    public void connectDirectlyScansForTheAddressThenConnects() {
        jKey.ftBTKeyComm_Initialize();
        // Success is returned at once; the connection itself is reported later through the
        // callback.
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_ConnectDirectly(LE, LE_ADDRESS, 2, events));
        events.await("connected");
    }

    @Test
    public void leSendAndReceiveSpansSeveralPackets() {
        FTBluetoothDevice device = connect(LE);
        // Forty bytes of 0x5A, long enough to need several packets over LE.
        byte[] request = new byte[40];
        Arrays.fill(request, (byte) 0x5A);
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_SendAndRecvAsync(device, request, request.length, 2, events));
        events.await("data");
        // Expects the request back with two bytes appended, as withStatus builds it.
        assertArrayEquals(withStatus(request), events.reply);
    }

    @Test
    public void classicSendAndReceive() {
        FTBluetoothDevice device = connect(CLASSIC);
        byte[] request = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_SendAndRecvAsync(device, request, request.length, 2, events));
        events.await("data");
        assertArrayEquals(withStatus(request), events.reply);
        // The answered request is over: closing the link afterwards is no broken transfer.
        jKey.ftBTKeyComm_Disconnect(device);
        events.await("disconnected");
        // The log is the assertion message, so a failure shows every callback received.
        assertFalse(events.log.toString(), events.log.contains("recvFail FT_BTkey_CONNECTION_BROKEN"));
    }

    @Test
    public void disconnectReportsDisconnected() {
        FTBluetoothDevice device = connect(LE);
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_Disconnect(device));
        events.await("disconnected");
    }

    @Test
    public void finalizeClosesTheLinkAndStartsAfresh() {
        connect(LE);
        jKey.ftBTKeyComm_Finalize();
        // Polled because the GATT may be closed after Finalize has returned.
        assertTrue(Phone.waitFor(() -> shadowOf(shadowOf(leKey.device).getBluetoothGatts().get(0)).isClosed(), 3000));
        FTBluetoothJKey next = FTBluetoothJKey.getInstance(RuntimeEnvironment.getApplication());
        // After Finalize, getInstance gives a new object that must be initialized again.
        assertNotSame(jKey, next);
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_INIT, next.ftBTKeyComm_StartScan(LE, 1, events));
    }

    @Test
    public void libVersion() {
        assertEquals("1.1.6", jKey.ftBTKeyComm_GetLibVersion());
    }

    @Test
    public void languageAppliesWhilePairingAndFallsBackToEnglish() {
        leKey.pairing = Key.Pairing.BONDED;
        jKey.ftBTKeyComm_SetLibLanguage(Locale.CHINA);
        FTBluetoothDevice device = connect(LE);
        // The locale set through SetLibLanguage is in force after pairing.
        assertEquals(Locale.CHINA, locale());
        jKey.ftBTKeyComm_Disconnect(device);
        events.await("disconnected");
        events.log.clear();
        jKey.ftBTKeyComm_SetLibLanguage(Locale.FRENCH);
        jKey.ftBTKeyComm_Connect(device, 2, events);
        events.await("connected");
        // The requested French locale gives way to English.
        assertEquals(Locale.ENGLISH, locale());
    }

    @Test
    public void locationPermissionNeedsCoarseAndFine() {
        Application app = RuntimeEnvironment.getApplication();
        // The mutable PackageInfo lets the test change which permissions the package requests.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Robolectric grants the app each permission its package requests.
        info.requestedPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        // Coarse location alone is not enough.
        assertFalse(LocationPermissionChecker.checkLocationPermission(app));
        info.requestedPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        assertTrue(LocationPermissionChecker.checkLocationPermission(app));
    }

    private static Locale locale() {
        // The first locale in the app's resource configuration.
        return RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Arrays.copyOf pads with zeros, so a 5-byte request gives 7 bytes: the request, then 0x90,
     * then 0x00.
     */
    static byte[] withStatus(byte[] request) {
        byte[] reply = Arrays.copyOf(request, request.length + 2);
        reply[request.length] = (byte) 0x90;
        return reply;
    }
}

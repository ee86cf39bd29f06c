/*
 * Gives each Robolectric key test a fresh phone with three nearby devices, plus helpers that drive
 * the library through initialize, scan and connect. setUpPhone resets the phone, adds the devices
 * and takes the library instance; finalizeLibrary finalizes it after each test. The helpers pass
 * one Events object as every callback, and tests poll what it records through Phone.waitFor.
 */
package com.zenlevex.bluetooth.key.jkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.standin.Key;
import com.zenlevex.bluetooth.standin.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone with an LE key, a classic key and an LE headset nearby, and the app's callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class KeyTestBase {
    static final String LE_ADDRESS = "20:19:06:00:00:04";
    static final String CLASSIC_ADDRESS = "20:19:06:00:00:03";
    /**
     * Scan types passed to ftBTKeyComm_StartScan by scan and connect.
     */
    static final int LE = 4;
    static final int CLASSIC = 3;

    FTBluetoothJKey jKey;
    Key leKey;
    Key classicKey;
    final Events events = new Events();

    @Before
    public void setUpPhone() {
        Phone.install();
        leKey = Phone.add(new Key(LE_ADDRESS, "FT-KEY", true));
        classicKey = Phone.add(new Key(CLASSIC_ADDRESS, "FT-KEY3", false));
        // With service null, its advertisement carries only flags and name, so it is an LE device
        // in range that offers no key service.
        Key headset = new Key("20:19:06:00:00:09", "Headset", true);
        headset.service = null;
        Phone.add(headset);
        jKey = FTBluetoothJKey.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void finalizeLibrary() {
        FTBluetoothJKey.getInstance(RuntimeEnvironment.getApplication()).ftBTKeyComm_Finalize();
    }

    /** Initializes, scans until a key is found and stops the scan. */
    FTBluetoothDevice scan(int type) {
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_Initialize());
        // Clearing found makes the wait below and the returned device belong to this scan, not to
        // an earlier scan in the same test.
        events.found.clear();
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_StartScan(type, 2, events));
        // waitFor runs the main looper while it polls, so callbacks posted there can arrive. Three
        // seconds with no device found fails the test.
        assertTrue(Phone.waitFor(() -> !events.found.isEmpty(), 3000));
        jKey.ftBTKeyComm_StopScan();
        return events.found.get(0);
    }

    /** Scans, then asks to connect and waits for the outcome given. */
    FTBluetoothDevice connect(int type, String outcome) {
        FTBluetoothDevice device = scan(type);
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, jKey.ftBTKeyComm_Connect(device, 2, events));
        // outcome must equal a log entry exactly, such as connected or connectFail followed by the
        // error code. await allows ten seconds and prints the log on failure.
        events.await(outcome);
        return device;
    }

    FTBluetoothDevice connect(int type) {
        return connect(type, "connected");
    }

    /** Records every callback in order. */
    static final class Events implements IFTScanCallback, IFTConnectEventCallback, IFTRecvDataEventCallback {
        /**
         * Synchronized lists and a volatile reply are used because the test thread polls them
         * while callbacks can arrive on other threads.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        final List<FTBluetoothDevice> found = Collections.synchronizedList(new ArrayList<>());
        volatile byte[] reply;

        void await(String event) {
            assertTrue(event + " not in " + log, Phone.waitFor(() -> log.contains(event), 10_000));
        }

        public void onScanStarted() {
            log.add("scanStarted");
        }

        public void onScanDevice(FTBluetoothDevice device) {
            found.add(device);
            log.add("found " + device.getBluetoothDevice().getAddress());
        }

        public void onScanStopped() {
            log.add("scanStopped");
        }

        public void onFTBtConnecting(FTBluetoothDevice device) {
            log.add("connecting");
        }

        public void onFTBtConnected(FTBluetoothDevice device) {
            log.add("connected");
        }

        public void onFTBtDisconnected(FTBluetoothDevice device) {
            log.add("disconnected");
        }

        public void onFTBtConnectFail(FTBtKeyErrCode result) {
            log.add("connectFail " + result);
        }

        public void onRecvData(FTBluetoothDevice device, byte[] data, int len) {
            // Only the first len bytes are the reply, so the copy is cut to len. A later reply
            // replaces an earlier one.
            reply = Arrays.copyOf(data, len);
            log.add("data");
        }

        public void onRecvFail(FTBluetoothDevice device, FTBtKeyErrCode result) {
            log.add("recvFail " + result);
        }
    }
}

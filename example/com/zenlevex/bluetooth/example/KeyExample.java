/*
 * Drives FTBluetoothJKey through one whole session and prints every return code and callback. It
 * registers two keys with Phone, then initializes, scans, connects, sends one request, disconnects
 * and finalizes. Each callback reports its outcome through an atomic holder, and the main flow
 * polls that holder with Phone.waitFor before it takes the next step. The steps run in a fixed
 * order: Initialize first, StopScan before Connect, a connected callback before SendAndRecvAsync,
 * and Finalize last whenever a key was found.
 */
package com.zenlevex.bluetooth.example;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.jkey.FTBluetoothDevice;
import com.zenlevex.bluetooth.key.jkey.FTBluetoothJKey;
import com.zenlevex.bluetooth.key.jkey.IFTBluetoothKeyInterface;
import com.zenlevex.bluetooth.key.jkey.IFTConnectEventCallback;
import com.zenlevex.bluetooth.key.jkey.IFTRecvDataEventCallback;
import com.zenlevex.bluetooth.key.jkey.IFTScanCallback;
import com.zenlevex.bluetooth.sdk.utils.StrUtil;
import com.zenlevex.bluetooth.standin.Key;
import com.zenlevex.bluetooth.standin.Phone;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an app on a phone with two keys nearby, one LE and one classic (the stand-in in stubs/):
 * scans over LE, or classic with -Dtype=3, connects to the first key found, sends the request
 * given in hex with -Dapdu, prints each callback and the reply, disconnects and finalizes. It runs
 * under Robolectric; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyExample {

    @Test
    public void run() {
        Phone.install();
        Phone.add(new Key("20:19:06:00:00:04", "FT-KEY", true));
        Phone.add(new Key("20:19:06:00:00:03", "FT-KEY3", false));
        // Integer.getInteger falls back to FT_COMMTYPE_BT4 when -Dtype is absent or is not a
        // decimal integer.
        int type = Integer.getInteger("type", IFTBluetoothKeyInterface.FT_COMMTYPE_BT4);
        // With no -Dapdu the request is the five bytes 00 A4 04 00 00.
        byte[] apdu = hex(System.getProperty("apdu", "00A4040000"));
        FTBluetoothJKey jKey = FTBluetoothJKey.getInstance(RuntimeEnvironment.getApplication());
        System.out.println("initialize: " + jKey.ftBTKeyComm_Initialize());

        AtomicReference<FTBluetoothDevice> found = new AtomicReference<>();
        System.out.println("scan: " + jKey.ftBTKeyComm_StartScan(type, 10, new IFTScanCallback() {
            public void onScanStarted() {
                System.out.println("scan started");
            }

            public void onScanDevice(FTBluetoothDevice device) {
                System.out.println("key found: " + device.getBluetoothDevice().getAddress());
                // compareAndSet keeps only the first key reported; later keys are printed but not
                // used.
                found.compareAndSet(null, device);
            }

            public void onScanStopped() {
                System.out.println("scan stopped");
            }
        }));
        // Waits until a key turns up or the 15_000 limit runs out; the null test below covers both
        // outcomes.
        Phone.waitFor(() -> found.get() != null, 15_000);
        // The scan may still be running if it found a key before its own timeout, so it is ended
        // before connecting.
        jKey.ftBTKeyComm_StopScan();
        // A condition that never holds makes waitFor run its whole 100, a plain pause that lets
        // the scan's stop callback print before the connect output.
        Phone.waitFor(() -> false, 100);
        if (found.get() == null) {
            System.out.println("no key found");
            return;
        }

        // Only onFTBtConnected sets connected, while both disconnect and connect failure set over,
        // so the wait below ends on any outcome.
        AtomicBoolean connected = new AtomicBoolean();
        AtomicBoolean over = new AtomicBoolean();
        System.out.println("connect: " + jKey.ftBTKeyComm_Connect(found.get(), 10, new IFTConnectEventCallback() {
            public void onFTBtConnecting(FTBluetoothDevice device) {
                System.out.println("connecting");
            }

            public void onFTBtConnected(FTBluetoothDevice device) {
                System.out.println("connected");
                connected.set(true);
            }

            public void onFTBtDisconnected(FTBluetoothDevice device) {
                System.out.println("disconnected");
                over.set(true);
            }

            public void onFTBtConnectFail(FTBtKeyErrCode result) {
                System.out.println("connect failed: " + result);
                over.set(true);
            }
        }));
        // If neither flag is set within the limit, connected stays false and the flow goes
        // straight to Finalize.
        Phone.waitFor(() -> connected.get() || over.get(), 15_000);
        if (connected.get()) {
            // Set by both the reply and the failure callback, so the wait ends either way.
            AtomicBoolean answered = new AtomicBoolean();
            System.out.println("send " + StrUtil.byteArr2HexStr(apdu) + ": "
                    + jKey.ftBTKeyComm_SendAndRecvAsync(found.get(), apdu, apdu.length, 5, new IFTRecvDataEventCallback() {
                public void onRecvData(FTBluetoothDevice device, byte[] data, int len) {
                    // The callback reports the length apart from the array, so only the first len
                    // bytes are printed.
                    System.out.println("reply: " + StrUtil.byteArr2HexStr(java.util.Arrays.copyOf(data, len)));
                    answered.set(true);
                }

                public void onRecvFail(FTBluetoothDevice device, FTBtKeyErrCode result) {
                    System.out.println("receive failed: " + result);
                    answered.set(true);
                }
            }));
            Phone.waitFor(answered::get, 10_000);
            // The disconnected callback sets over, which the next wait watches for.
            System.out.println("disconnect: " + jKey.ftBTKeyComm_Disconnect(found.get()));
            Phone.waitFor(over::get, 10_000);
        }
        jKey.ftBTKeyComm_Finalize();
        System.out.println("finalized");
    }

    /**
     * Each pair of characters becomes one byte: "00A4040000" has 10 characters and gives 5 bytes,
     * and "A4" parses to 164, stored as the byte -92. An odd last character is dropped, and a
     * non-hex pair throws NumberFormatException.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

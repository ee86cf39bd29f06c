package com.zenlevex.bluetooth.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in, not library code: the phone that hosts the library under Robolectric. It switches
 * Bluetooth on, reports BLE, keeps the keys that are nearby and runs the main looper in step with
 * real time. The Bluetooth stack's part is in StandInBluetoothAdapter and StandInBluetoothDevice.
 */
public final class Phone {
    private static final Map<String, Key> NEARBY = new ConcurrentHashMap<>();

    private Phone() {
    }

    /** A phone with Bluetooth and BLE on and no key nearby. */
    public static void install() {
        for (Key key : NEARBY.values()) {
            key.air.shutdownNow();
        }
        NEARBY.clear();
        StandInBluetoothAdapter.refusesDiscovery = false;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Brings a key into range; an LE key's advertisement reaches every scan started later. */
    public static Key add(Key key) {
        NEARBY.put(key.device.getAddress(), key);
        if (key.le) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(key.scanResult());
        }
        return key;
    }

    static Key key(String address) {
        return NEARBY.get(address);
    }

    static List<Key> keys() {
        return new ArrayList<>(NEARBY.values());
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * Runs the main looper, its clock kept in step with real time, until done holds or millis have
     * passed. Returns whether done holds.
     */
    public static boolean waitFor(BooleanSupplier done, long millis) {
        long clock = System.currentTimeMillis();
        long end = clock + millis;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
        return true;
    }
}

/*
 * Wraps one partial wake lock, which keeps the CPU running while the screen may turn off.
 */
package proguard.zenlevex.power;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock, held while the library waits for pairing.
 */
public class WakeLockHelper {
    private final PowerManager.WakeLock wakeLock;

    public WakeLockHelper(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenlevex:bond");
    }

    public void acquire() {
        // Without a timeout, the lock is held until release. Wake locks are reference-counted by
        // default, so each acquire needs its own release.
        wakeLock.acquire();
    }

    public void release() {
        wakeLock.release();
    }
}

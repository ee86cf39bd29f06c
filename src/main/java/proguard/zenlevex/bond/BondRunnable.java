/*
 * Runs on the main thread to start the bond timeout and store it on the BondEnabler, so a final
 * bond state can cancel it.
 */
package proguard.zenlevex.bond;

import android.os.CountDownTimer;

class BondRunnable implements Runnable{
     final BondStateReceiver outer;

    BondRunnable(BondStateReceiver outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        CountDownTimer timeoutTimer = new BondTimeoutTimer(this,outer.owner.timeoutMillis, outer.owner.timeoutMillis);
        timeoutTimer.start();
        outer.owner.timeoutTimer = timeoutTimer;
    }
}

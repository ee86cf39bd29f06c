/*
 * Fires once after the bond timeout and reports failure to the BondEnabler's listener, which it
 * reaches through BondRunnable and BondStateReceiver.
 */
package proguard.zenlevex.bond;

import android.os.CountDownTimer;

import com.zenlevex.bluetooth.sdk.utils.Logger;

class BondTimeoutTimer extends CountDownTimer{


     final BondRunnable outer;


    BondTimeoutTimer(BondRunnable outer, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.outer = outer;
    }

    /**
     * The interval equals the total time, so ticks carry no work.
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        Logger.debug("BluetoothBondEnable", ">>>> onFinish");
        if (outer.outer.owner.listener == null) {
            return;
        }
        outer.outer.owner.listener.onBondFailed();

    }
}

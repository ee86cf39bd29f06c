/*
 * Reports a successful bond to the BondEnabler's callback; BondStateReceiver posts it one second
 * after bonding.
 */
package proguard.zenlevex.bond;

class  BondRetryRunnable implements Runnable{

     final BondStateReceiver outer;

    BondRetryRunnable(BondStateReceiver outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.owner.listener.onBondSuccess();
    }
}

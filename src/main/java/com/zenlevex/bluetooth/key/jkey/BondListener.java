package com.zenlevex.bluetooth.key.jkey;

import java.util.concurrent.atomic.AtomicBoolean;

import proguard.zenlevex.bond.BondCallback;

/**
 * Wakes one thread waiting on mBondLock. The flag is set only on success, so it stays false on
 * failure. finished is set under the lock on either outcome, so an outcome reported before the
 * wait begins is not lost.
 */
class BondListener implements BondCallback{
    final FTBluetoothJKey key;
    final AtomicBoolean bondResult;
    boolean finished = false;
    BondListener(FTBluetoothJKey key,AtomicBoolean bondResult){
        this.key = key;
        this.bondResult = bondResult;
    }
    @Override
    public void onBondFailed() {
        synchronized(key.mBondLock){
            finished = true;
            key.mBondLock.notify();
        }
    }

    @Override
    public void onBondSuccess() {
        // Set before notify so the woken thread reads true.
        bondResult.set(true);
        synchronized(key.mBondLock){
            finished = true;
            key.mBondLock.notify();
        }
    }
}

package proguard.zenlevex.bond;

/**
 * The outcome of one BondEnabler.bondDevice call.
 */
public interface BondCallback {
    void onBondFailed();

    void onBondSuccess();
}

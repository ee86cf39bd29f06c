package proguard.zenlevex.le;

/**
 * Posted for the scan timeout; ends the scan as stopScan does, so the listener hears
 * onScanFinished.
 */
class LeScanTimeoutTask implements Runnable {
    final LeScanner scanner;

    LeScanTimeoutTask(LeScanner owner) {
        this.scanner = owner;
    }

    @Override
    public void run() {
        this.scanner.stopScan();
    }
}

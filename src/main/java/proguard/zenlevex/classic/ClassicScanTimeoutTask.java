/*
 * Ends a timed classic scan: cancels discovery, and cleans the scanner up directly only when
 * cancelling fails.
 */
package proguard.zenlevex.classic;

class ClassicScanTimeoutTask implements Runnable {
    final ClassicScanner scanner;

    ClassicScanTimeoutTask(ClassicScanner owner) {
        this.scanner = owner;
    }

    @Override
    public void run() {
        if (!this.scanner.adapter.cancelDiscovery()) {
            this.scanner.destroy();
        }
    }
}

/*
 * Runs on the UI thread, posted by stopScan. It tears down the scanner and views, then calls the
 * JavaScript event with no arguments.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

public final class BarcodeStopTask implements Runnable {
    public final Barcode barcode;
    public final String eventName;

    public BarcodeStopTask(Barcode barcode, String eventName) {
        this.barcode = barcode;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        this.barcode.resetScanner();
        this.barcode.callJavaScript(this.eventName, new Object[0]);
    }
}

/*
 * Runnable attached to a zoom or focus future that only logs its completion. kind picks the
 * message, and any value other than 0 logs focus.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.util.Log;

/**
 * Listens to a camera control future: 0 for a zoom change, 1 for a focus action.
 */
public final class CameraControlCallback implements Runnable {
    public final int kind;

    public CameraControlCallback(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        Log.d("Barcode", this.kind == 0 ? "zoom done" : "focus done");
    }
}

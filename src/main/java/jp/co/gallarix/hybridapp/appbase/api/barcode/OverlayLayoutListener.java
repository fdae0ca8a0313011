/*
 * Layout listener that only raises the overlay's matrixDirty flag and leaves recomputing the
 * mapping to code that reads the flag.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.View;

/**
 * Marks the overlay's mapping for recomputation whenever the overlay is laid out again.
 */
public final class OverlayLayoutListener implements View.OnLayoutChangeListener {
    public final Barcode.OverlayView overlayView;

    public OverlayLayoutListener(final Barcode.OverlayView overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public final void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        // The write is made while holding graphicsLock. Every layout change sets the flag, even
        // one that keeps the same bounds.
        synchronized (this.overlayView.graphicsLock) {
            this.overlayView.matrixDirty = true;
        }
    }
}

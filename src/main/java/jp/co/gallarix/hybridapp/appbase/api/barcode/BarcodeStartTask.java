/*
 * Runs on the UI thread to start a scan. It places a camera preview view, and an overlay when a
 * color was given, in the root layout at the computed rectangle. It then obtains the future cached
 * in S.e.g, creating it only if none exists yet, chains a further step onto it, and registers a
 * CameraBindTask to run on the main executor when that finishes. The task passes along the zoom
 * and focus flags and the event name.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import A.G_2;
import A.w_2;
import A.y_2;

import F.b_2;

import H1.U4;
import H1.j0_2;

import T.k_2;

import Z.l_2;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.concurrent.Executor;

public final class BarcodeStartTask implements Runnable {
    public final Barcode barcode;
    public final int previewLeft;
    public final int previewTop;
    public final int viewWidth;
    public final int previewWidth;
    public final int viewHeight;
    public final int previewHeight;
    public final RelativeLayout layout;
    public final String barcodeColorName;
    public final int barcodeColor;
    public final double roundRadius;
    public final double scale;
    public final boolean pinchToZoom;
    public final boolean tapToFocus;
    public final String eventName;

    public BarcodeStartTask(Barcode barcode, int previewLeft, int previewTop, int viewWidth, int previewWidth, int viewHeight, int previewHeight, RelativeLayout layout, String barcodeColorName, int barcodeColor, double roundRadius, double scale, boolean pinchToZoom, boolean tapToFocus, String eventName) {
        this.barcode = barcode;
        this.previewLeft = previewLeft;
        this.previewTop = previewTop;
        this.viewWidth = viewWidth;
        this.previewWidth = previewWidth;
        this.viewHeight = viewHeight;
        this.previewHeight = previewHeight;
        this.layout = layout;
        this.barcodeColorName = barcodeColorName;
        this.barcodeColor = barcodeColor;
        this.roundRadius = roundRadius;
        this.scale = scale;
        this.pinchToZoom = pinchToZoom;
        this.tapToFocus = tapToFocus;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        Context context = this.barcode.context;
        Executor executor = f0.d_2.getMainExecutor(context);
        // MATCH_PARENT is narrowed to the scan rectangle by margins. Example: a view width of 1080
        // with left 60 and width 960 gives a right margin of 1080 − 1020 = 60. The bottom margin
        // is computed the same way from the heights.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = this.previewLeft;
        layoutParams.topMargin = this.previewTop;
        layoutParams.rightMargin = this.viewWidth - (this.previewLeft + this.previewWidth);
        layoutParams.bottomMargin = this.viewHeight - (this.previewTop + this.previewHeight);
        this.barcode.previewView = new k_2(context);
        this.barcode.previewView.setScaleType(T.i_2.FILL_CENTER);
        // The preview is added first, so the overlay added after it draws on top.
        this.layout.addView(this.barcode.previewView, layoutParams);
        // The highlight overlay is only shown when a barcode color was given
        if (this.barcodeColorName != null) {
            // The corner radius is converted with the same client-to-view scale. For example,
            // round 4 with scale 3.0 gives a radius of 12 pixels.
            this.barcode.overlayView = new Barcode.OverlayView(context, this.barcodeColor, (float) (this.roundRadius * this.scale));
            this.layout.addView(this.barcode.overlayView, layoutParams);
        } else {
            // Leaving the overlay null makes handleScanResults skip drawing highlights.
            this.barcode.overlayView = null;
        }
        S.e provider = S.e.g;
        l_2 providerFuture;
        // The future is read and, if absent, created and cached under the lock on provider.a, so
        // concurrent starts share one future.
        synchronized (provider.a) {
            providerFuture = provider.b;
            if (providerFuture == null) {
                y_2 config = new y_2(context);
                providerFuture = U4.a(new w_2(provider, config));
                provider.b = providerFuture;
            }
        }
        S.d_2 contextHolder = new S.d_2(0, context);
        G_2 function = new G_2(7, contextHolder);
        E.a_2 directExecutor = j0_2.a();
        b_2 future = F.i_2.f(providerFuture, new y2.d_2(6, function), directExecutor);
        // The listener is given the main executor, so CameraBindTask runs on the main thread.
        future.a(new CameraBindTask(this.barcode, future, executor, context, this.pinchToZoom, this.tapToFocus, this.eventName), executor);
    }
}

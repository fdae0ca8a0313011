/*
 * Finishes starting a barcode scan once the camera provider future is done. run stores the
 * provider on the Barcode object and binds it with a per-frame callback. It then optionally wires
 * pinch and tap gestures to the preview and finally notifies the page under eventName. On failure
 * it resets the scanner and reports error 7 through the same event name.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import F.b_2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import jp.co.gallarix.hybridapp.appbase.api.ApiError;

/**
 * Runs once the camera provider future completes: binds the camera with a barcode analyser,
 * attaches pinch to zoom and tap to focus when asked, then answers the startScan call.
 */
public final class CameraBindTask implements Runnable {
    public final Barcode barcode;
    public final b_2 future;
    public final Executor executor;
    public final Context context;
    public final boolean pinchToZoom;
    public final boolean tapToFocus;
    public final String eventName;

    public CameraBindTask(final Barcode barcode, final b_2 future, final Executor executor, final Context context, final boolean pinchToZoom, final boolean tapToFocus, final String eventName) {
        this.barcode = barcode;
        this.future = future;
        this.executor = executor;
        this.context = context;
        this.pinchToZoom = pinchToZoom;
        this.tapToFocus = tapToFocus;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        final S.e provider;
        try {
            provider = (S.e) this.future.get();
        } catch (ExecutionException | InterruptedException exception) {
            // Like a failed invokeMethod: code 7 with the exception, and no views left behind.
            this.barcode.resetScanner();
            this.barcode.invokeCallback(this.eventName, new ApiError(7, exception.toString()));
            return;
        }
        // The provider is stored before binding. The returned binding goes into cameraBinding,
        // which the gesture listeners read on every gesture and ignore while it is null.
        this.barcode.cameraProvider = provider;
        // Each frame sizes the overlay's mapping and clears the last frame's highlights, then
        // reports its barcodes.
        this.barcode.cameraBinding = provider.d(this.executor, (barcodes, width, height) -> {
            // overlayView may be null; it is checked and used inside one overlayLock block, so the
            // null check and both calls see the same view.
            synchronized (this.barcode.overlayLock) {
                if (this.barcode.overlayView != null) {
                    this.barcode.overlayView.setPreviewSize(width, height);
                    this.barcode.overlayView.clearGraphics();
                }
            }
            // handleScanResults runs outside the lock, after the overlay has been reset for this
            // frame.
            this.barcode.handleScanResults(barcodes);
        });
        final ScaleGestureDetector scaleDetector = this.pinchToZoom ? new ScaleGestureDetector(this.context, new PinchToZoomListener(this.barcode, this.executor)) : null;
        final GestureDetector tapDetector = this.tapToFocus ? new GestureDetector(this.context, new TapToFocusListener(this.barcode, this.executor)) : null;
        if (scaleDetector != null || tapDetector != null) {
            // A view holds only one OnTouchListener, so this one feeds every event to each enabled
            // detector; returning true consumes the event.
            this.barcode.previewView.setOnTouchListener((view, event) -> {
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                }
                if (tapDetector != null) {
                    tapDetector.onTouchEvent(event);
                }
                return true;
            });
        }
        // Success is sent with an empty argument list, and only after the binding and the gestures
        // are in place.
        this.barcode.callJavaScript(this.eventName, new Object[0]);
    }
}

/*
 * Turns pinch gestures into zoom requests on the bound camera and does nothing while no camera is
 * bound.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import A.G0_2;

import S.b_2;

import android.view.ScaleGestureDetector;

import java.util.concurrent.Executor;

/**
 * Pinch-to-zoom listener: multiplies the zoom state's current value by the gesture's scale factor
 * and applies the result. For example, 2.0 and 1.1 give 2.2.
 */
class PinchToZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public static final int DEFAULT_VALUE = 0;
    public final Barcode barcode;
    public final Executor executor;

    public PinchToZoomListener(Barcode barcode, Executor executor) {
        this.barcode = barcode;
        this.executor = executor;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // The binding is read once here and checked for null; without a binding the gesture is
        // ignored.
        b_2 binding = this.barcode.cameraBinding;
        if (binding != null) {
            G0_2 zoomState = (G0_2) binding.L.a0.b.k().d();
            // Without a zoom state the gesture changes nothing but is still reported as handled.
            if (zoomState != null) {
                float ratio = zoomState.b();
                // getScaleFactor is the span change since the previous scale event, above 1 when
                // the fingers spread and below 1 when they close. Repeated events therefore
                // compound: 2.0 times 0.9 gives 1.8.
                float zoom = scaleGestureDetector.getScaleFactor() * ratio;
                // Completion is logged through a CameraControlCallback of kind 0 on the given
                // executor.
                this.barcode.cameraBinding.L.Z.K.i(zoom).a(new CameraControlCallback(0), this.executor);
            }
        }
        return true;
    }

}

/*
 * Turns a single tap on the preview into a focus request on the bound camera. The preview's
 * metering point factory maps the tap from view coordinates.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import A.D_2;
import A.j0_2;
import A.k0_2;

import T.m_2;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.concurrent.Executor;

/**
 * Tap-to-focus listener: maps the tap into the preview's metering space and starts a focus action
 * on the bound camera.
 */
class TapToFocusListener extends GestureDetector.SimpleOnGestureListener {
    public static final int DEFAULT_VALUE = 0;
    public final Barcode barcode;
    public final Executor executor;

    public TapToFocusListener(Barcode barcode, Executor executor) {
        this.barcode = barcode;
        this.executor = executor;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        if (this.barcode.cameraBinding != null) {
            // This relies on previewView being non-null whenever cameraBinding is. resetScanner
            // clears the binding before the preview.
            k0_2 meteringPointFactory = this.barcode.previewView.getMeteringPointFactory();
            // The tap coordinates are in the preview view's own pixels.
            float tapX = motionEvent.getX();
            float tapY = motionEvent.getY();
            m_2 factory = (m_2) meteringPointFactory;
            // mapPoints overwrites this array in place, so after mapping it holds the transformed
            // point.
            float[] coordinates = {tapX, tapY};
            PointF pointF;
            // The labelled block lets the null-matrix case leave with the fixed point, while the
            // lock is still released through the synchronized block's normal exit.
            mapping: {
                // The factory's matrix is read and applied under its own lock. With no matrix yet,
                // the fixed point m_2.e is used instead of the tap.
                synchronized (factory) {
                    Matrix matrix = factory.d;
                    if (matrix == null) {
                        pointF = m_2.e;
                        break mapping;
                    }
                    matrix.mapPoints(coordinates);
                }
                // The PointF is built after the lock is released, from the coordinates mapped
                // inside it.
                pointF = new PointF(coordinates[0], coordinates[1]);
            }
            float pointX = pointF.x;
            float pointY = pointF.y;
            Rational aspectRatio = meteringPointFactory.a;
            // The mapped x and y, the constant 0.15f and the factory's aspect ratio are set on a
            // new j0_2, which is then wrapped in D_2 twice.
            j0_2 point = new j0_2();
            point.a = pointX;
            point.b = pointY;
            point.c = 0.15f;
            point.d = aspectRatio;
            D_2 action = new D_2(point);
            D_2 focusAction = new D_2(action);
            // The resulting action goes to the bound camera, and completion is logged through a
            // CameraControlCallback of kind 1.
            this.barcode.cameraBinding.L.Z.K.j(focusAction).a(new CameraControlCallback(1), this.executor);
        }
        // The tap is reported as handled even when no camera is bound.
        return true;
    }

}

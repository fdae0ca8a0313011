/*
 * Exposes the JavaScript methods "startScan", which needs camera permission, and "stopScan". Both
 * are handled by BarcodeCommands. The class holds the scan state those commands share: the camera
 * binding, the camera provider, the preview view and an optional highlight overlay. resetScanner
 * unbinds the camera, removes both views from the activity's root layout and clears the fields; it
 * also runs on the UI thread when the executor is destroyed. handleScanResults adds a highlight
 * graphic for each detected barcode to the overlay and sends JavaScript a list of {format, text}
 * maps through "onScanResult". OverlayView maps preview coordinates to view coordinates, and
 * OverlayGraphic uses that mapping to paint each barcode's box.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import H1.N4;
import H1.h0_2;

import S.b_2;

import T.k_2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Trace;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Barcode
extends ApiExecutor {
    public static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};
    /**
     * BarcodeCommands treats a non-null binding as a running scan. It rejects startScan with error
     * 3 while this is set, and rejects stopScan with error 3 while it is null.
     */
    public b_2 cameraBinding;
    public S.e cameraProvider;
    public k_2 previewView;
    public OverlayView overlayView;
    /**
     * Guards overlayView so that handleScanResults cannot add graphics to an overlay that
     * resetScanner is detaching and nulling.
     */
    public final Object overlayLock = new Object();

    public Barcode(Context context) {
        super(context);
        this.registerPermittedMethod("startScan", new BarcodeCommands(this), CAMERA_PERMISSIONS);
        this.registerNoArgMethod("stopScan", new BarcodeCommands(this));
    }

    public final void resetScanner() {
        if (this.cameraBinding != null) {
            this.cameraBinding = null;
        }
        S.e provider = this.cameraProvider;
        if (provider != null) {
            Trace.beginSection(N4.d("CX:unbindAll"));
            // The trace section is closed in finally so it stays balanced even if one of the
            // unbind calls throws. cameraProvider is cleared only after these calls complete.
            try {
                h0_2.a();
                S.e.b(provider, 0);
                provider.c.r();
            } finally {
                Trace.endSection();
            }
            this.cameraProvider = null;
        }
        // If the bridge is gone, group stays null. The views are then only dropped from the
        // fields, not removed from any layout.
        ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        ViewGroup group;
        if (bridge != null) {
            group = bridge.activity.rootLayout;
        } else {
            group = null;
        }
        // The overlay is emptied before it is removed, and both steps happen under the lock.
        synchronized (this.overlayLock) {
            OverlayView view = this.overlayView;
            if (view != null) {
                view.clearGraphics();
                if (group != null) {
                    group.removeView(this.overlayView);
                }
                this.overlayView = null;
            }
        }
        // The preview is removed last. The overlay sits above it in the same layout.
        k_2 preview = this.previewView;
        if (preview != null) {
            if (group != null) {
                group.removeView(preview);
            }
            this.previewView = null;
        }
    }

    /**
     * The result list keeps the order of the input. An empty input still calls onScanResult, with
     * an empty list.
     */
    public final void handleScanResults(List barcodes) {
        ArrayList results = new ArrayList<>();
        Iterator iterator = barcodes.iterator();
        while (iterator.hasNext()) {
            I2.a_2 detected = (I2.a_2) iterator.next();
            synchronized (this.overlayLock) {
                OverlayView view = this.overlayView;
                if (view != null) {
                    OverlayGraphic graphic = new OverlayGraphic(view, detected);
                    this.overlayView.addGraphic(graphic);
                }
            }
            HashMap result = new HashMap<>();
            String text = detected.a.x();
            detected.a.y();
            int format = detected.a.getFormat();
            // Zero and any value above 4096 become -1, which falls to the default code 0. For
            // example, 8192 gives -1 and then 0, while 256 gives code 11.
            if (format > 4096 || format == 0) {
                format = -1;
            }
            // Map the scanner's format flag to the format code reported to JavaScript
            int formatCode;
            switch (format) {
                case 1:
                    formatCode = 5;
                    break;
                case 2:
                    formatCode = 3;
                    break;
                case 4:
                    formatCode = 4;
                    break;
                case 8:
                    formatCode = 2;
                    break;
                case 16:
                    formatCode = 6;
                    break;
                case 32:
                    formatCode = 8;
                    break;
                case 64:
                    formatCode = 7;
                    break;
                case 128:
                    formatCode = 9;
                    break;
                case 256:
                    formatCode = 11;
                    break;
                case 512:
                    formatCode = 12;
                    break;
                case 1024:
                    formatCode = 13;
                    break;
                case 2048:
                    formatCode = 10;
                    break;
                case 4096:
                    formatCode = 1;
                    break;
                // Any value that is not one of the listed single flags, including -1, negative
                // values or combined bits such as 3, reports code 0.
                default:
                    formatCode = 0;
                    break;
            }
            result.put("format", formatCode);
            result.put("text", text);
            results.add(result);
        }
        // JavaScript is called once per batch, not once per barcode.
        this.callJavaScriptWithResult("onScanResult", results);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The teardown is posted to the UI thread because resetScanner removes views from the
        // layout.
        this.runOnUiThread(this::resetScanner);
    }

    /**
     * The graphics list and the preview size are read and written under graphicsLock. onDraw
     * recomputes the scale and offsets only when matrixDirty is set and both preview dimensions
     * are positive.
     */
    public static class OverlayView
    extends View {
        public int previewWidth;
        public int previewHeight;
        public float offsetX;
        public float offsetY;
        public final Object graphicsLock = new Object();
        public final ArrayList graphics = new ArrayList<>();
        public final Matrix matrix = new Matrix();
        public float scale = 1.0f;
        /**
         * This starts true so the first draw with a known preview size computes the mapping.
         */
        public boolean matrixDirty = true;
        public final int color;
        public final float cornerRadius;

        public OverlayView(Context context, int color, float cornerRadius) {
            super(context);
            this.color = color;
            this.cornerRadius = cornerRadius;
            this.addOnLayoutChangeListener(new OverlayLayoutListener(this));
        }

        /**
         * Adding a graphic does not invalidate the view, so a new graphic appears on the next
         * draw.
         */
        public final void addGraphic(OverlayGraphic graphic) {
            synchronized (this.graphicsLock) {
                this.graphics.add(graphic);
                return;
            }
        }

        public final void clearGraphics() {
            synchronized (this.graphicsLock) {
                this.graphics.clear();
            }
            // postInvalidate is called outside the lock and may be called from a non-UI thread.
            this.postInvalidate();
        }

        public final void setPreviewSize(int width, int height) {
            synchronized (this.graphicsLock) {
                this.previewWidth = width;
                this.previewHeight = height;
                this.matrixDirty = true;
            }
            this.postInvalidate();
        }

        // Scales the preview to fill the view and centers the part that overflows
        public final void updateMatrix() {
            // A zero preview size skips the update, which avoids dividing by zero and keeps the
            // previous scale and offsets. Example: a 1080x1920 view with a 480x640 preview gives a
            // view ratio of 0.5625, which is not above 0.75. That yields scale 1920/640 = 3.0 and
            // offsetX = (640×0.75×3 … i.e. 1920×0.75 − 1080)/2 = 180.
            if (this.matrixDirty && this.previewWidth > 0 && this.previewHeight > 0) {
                float viewWidth = this.getWidth();
                float viewHeight = this.getHeight();
                float width = this.previewWidth;
                float height = this.previewHeight;
                float aspectRatio = width / height;
                this.offsetX = 0.0f;
                this.offsetY = 0.0f;
                // When the view is relatively wider, the width fills and the top and bottom are
                // cropped equally. Example: a 1000x500 view with a 640x480 preview gives scale
                // 1.5625 and offsetY = (750 − 500)/2 = 125.
                if (viewWidth / viewHeight > aspectRatio) {
                    this.scale = viewWidth / width;
                    this.offsetY = (viewWidth / aspectRatio - viewHeight) / 2.0f;
                } else {
                    this.scale = viewHeight / height;
                    this.offsetX = (viewHeight * aspectRatio - viewWidth) / 2.0f;
                }
                this.matrix.reset();
                float currentScale = this.scale;
                this.matrix.setScale(currentScale, currentScale);
                this.matrix.postTranslate(-this.offsetX, -this.offsetY);
                this.matrixDirty = false;
            }
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            synchronized (this.graphicsLock) {
                // The update runs under the same lock as setPreviewSize, so the size and the dirty
                // flag are read consistently.
                this.updateMatrix();
                ArrayList list = this.graphics;
                int size = list.size();
                for (int i = 0; i < size; ++i) {
                    Object object = list.get(i);
                    ((OverlayGraphic) object).draw(canvas);
                }
            }
        }

    }

    /**
     * Paints one detected barcode's bounding box on an OverlayView, using the overlay's color and
     * corner radius.
     */
    public static class OverlayGraphic {
        public final OverlayView view;
        public final I2.a_2 result;
        public final Paint paint;

        public OverlayGraphic(OverlayView view, I2.a_2 result) {
            this.view = view;
            this.result = result;
            this.paint = new Paint();
            this.paint.setColor(view.color);
            this.paint.setStyle(Paint.Style.FILL);
        }

        public final void draw(Canvas canvas) {
            I2.a_2 detected = this.result;
            // A graphic without a result draws nothing.
            if (detected == null) {
                return;
            }
            // The rectangle is copied into a new RectF before it is transformed. Each edge becomes
            // edge×scale − offset. For example, with scale 3.0 and offsetX 180, a left edge of 100
            // maps to 120.
            RectF rect = new RectF(detected.b);
            OverlayView overlay = this.view;
            float left = rect.left * overlay.scale - overlay.offsetX;
            float right = rect.right * overlay.scale - overlay.offsetX;
            // min and max keep left no greater than right after the transform. Top and bottom are
            // not reordered.
            rect.left = Math.min(left, right);
            rect.right = Math.max(left, right);
            float scale = overlay.scale;
            float offsetY = overlay.offsetY;
            rect.top = rect.top * scale - offsetY;
            rect.bottom = rect.bottom * scale - offsetY;
            float radius = overlay.cornerRadius;
            Paint fill = this.paint;
            // A positive radius gives rounded corners, and zero or a negative radius gives a plain
            // rectangle.
            if (0.0f < radius) {
                canvas.drawRoundRect(rect, radius, radius, fill);
                return;
            }
            canvas.drawRect(rect, fill);
        }
    }
}

// Stand-in for a CameraX bound camera: a device whose frames come from the image file that the system property barcode.camera.image names.
package S;

import A.D_2;
import A.G0_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.Executor;

public final class b_2 {
    /** The system property naming the image file that every frame shows. */
    public static final String IMAGE_PROPERTY = "barcode.camera.image";
    /** Time between two frames, in milliseconds. */
    public static final long FRAME_INTERVAL = 100L;
    /**
     * A fixed range, where CameraX reads the zoom limits from the device.
     */
    public static final float MIN_ZOOM = 1.0f;
    public static final float MAX_ZOOM = 8.0f;

    /** The camera: its info (a0) and its control (Z). */
    public final class Camera {
        public final Info a0 = new Info();
        public final Controls Z = new Controls();
    }

    public final class Info {
        public final Zoom b = new Zoom();
    }

    /** The live zoom state: k() gives it, d() its current value. */
    public final class Zoom {
        public volatile G0_2 value = new G0_2(MIN_ZOOM);

        public final Zoom k() {
            return this;
        }

        public final Object d() {
            return this.value;
        }
    }

    public final class Controls {
        public final Control K = new Control();
    }

    public final class Control {
        /** Sets the zoom ratio; a ratio outside the device's range fails the future. */
        public final F.b_2 i(final float ratio) {
            final F.b_2 future = new F.b_2();
            if (ratio < MIN_ZOOM || ratio > MAX_ZOOM) {
                future.completeExceptionally(new IllegalArgumentException("zoom ratio " + ratio + " is not within [" + MIN_ZOOM + ", " + MAX_ZOOM + "]"));
            } else {
                final G0_2 state = new G0_2(ratio);
                b_2.this.L.a0.b.value = state;
                future.complete(state);
            }
            return future;
        }

        /** Focuses at the action's point; a point outside the frame fails the future. */
        public final F.b_2 j(final D_2 action) {
            final F.b_2 future = new F.b_2();
            if (action.a.a < 0 || action.a.a > 1 || action.a.b < 0 || action.a.b > 1) {
                future.completeExceptionally(new IllegalArgumentException("metering point is outside the frame"));
            } else {
                // Completes with the action itself and moves no lens, where CameraX completes with
                // a FocusMeteringResult once metering settles.
                future.complete(action);
            }
            return future;
        }
    }

    public final Camera L = new Camera();
    public final Handler handler;
    public final Executor executor;
    public final e.Analyzer analyzer;
    public final Runnable frame = this::frame;
    public volatile boolean running;

    public b_2(final Context context, final Executor executor, final e.Analyzer analyzer) {
        this.handler = new Handler(context.getMainLooper());
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public final void start() {
        this.running = true;
        this.handler.post(this.frame);
    }

    public final void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.frame);
    }

    /** Takes one frame from the image file, decodes its barcodes and hands them to the analyser. */
    public final void frame() {
        if (!this.running) {
            return;
        }
        final String path = System.getProperty(IMAGE_PROPERTY);
        final Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        // Without a readable image the camera gives no frame this time.
        if (bitmap != null) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            final List barcodes = I2.a_2.a(pixels, width, height);
            this.executor.execute(() -> {
                if (this.running) {
                    this.analyzer.a(barcodes, width, height);
                }
            });
        }
        this.handler.postDelayed(this.frame, FRAME_INTERVAL);
    }
}

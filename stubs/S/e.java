// Stand-in for CameraX's camera provider: binds the stand-in camera (S.b_2) and unbinds it.
package S;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import Z.l_2;

public final class e {
    /** Receives each analysed frame: the barcodes found in it and the frame's size. */
    public interface Analyzer {
        void a(final List barcodes, final int width, final int height);
    }

    /** The bound cameras; r() unbinds them all. */
    public static final class Cameras {
        public final List<b_2> list = new ArrayList<>();

        /**
         * Unlike CameraX's unbindAll, this makes no main-thread check.
         */
        public final synchronized void r() {
            for (final b_2 camera : this.list) {
                camera.stop();
            }
            this.list.clear();
        }
    }

    public static final e g = new e();

    public final Object a = new Object();
    public l_2 b;
    public final Cameras c = new Cameras();
    public Context e;

    /** Sets the camera operating mode; the stand-in has a single mode. */
    public static void b(final e provider, final int mode) {
    }

    /**
     * Binds the camera with an analyser that gets each frame's barcodes on the executor. Call on
     * the main thread.
     */
    public final b_2 d(final Executor executor, final Analyzer analyzer) {
        H1.h0_2.a();
        final b_2 camera = new b_2(this.e, executor, analyzer);
        synchronized (this.c) {
            this.c.list.add(camera);
        }
        camera.start();
        return camera;
    }
}

// Stand-in for CameraX's thread check: fails off the main thread.
package H1;

import android.os.Looper;

public final class h0_2 {
    public static void a() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }
}

// Stand-in for CameraX's provider set-up step: gives the initialised provider the context it binds in.
package S;

import android.content.Context;

public final class d_2 {
    public final Context b;

    public d_2(final int kind, final Context context) {
        this.b = context;
    }

    public final e a(final Object cameraSystem) {
        e.g.e = this.b;
        return e.g;
    }
}

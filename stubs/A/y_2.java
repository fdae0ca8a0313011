// Stand-in for CameraX's configuration: the application the camera system runs in.
package A;

import android.content.Context;

public final class y_2 {
    public final Context a;

    public y_2(final Context context) {
        this.a = context.getApplicationContext();
    }
}

// Stand-in for androidx.core.app.ActivityCompat (AndroidX Core): handed on to android.content.Context and android.app.Activity.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(final Context context, final String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        // Skips AndroidX's check that rejects null or empty permission names.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}

// Stand-in for androidx.core.app.AlarmManagerCompat (AndroidX Core): handed on to android.app.AlarmManager.
package androidx.core.app;

import android.app.AlarmManager;
import android.app.PendingIntent;

public final class AlarmManagerCompat {
    public static void setExactAndAllowWhileIdle(final AlarmManager alarmManager, final int type, final long triggerAtMillis, final PendingIntent operation) {
        // No fallback for API levels below 23, unlike AndroidX.
        alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
    }
}

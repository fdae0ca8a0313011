// Stand-in for androidx.core.app.NotificationManagerCompat (AndroidX Core): handed on to android.app.NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(final NotificationManager manager) {
        this.manager = manager;
    }

    public static NotificationManagerCompat from(final Context context) {
        return new NotificationManagerCompat((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public boolean areNotificationsEnabled() {
        // Needs API level 24; AndroidX's version answers below it too.
        return this.manager.areNotificationsEnabled();
    }

    public void notify(final int id, final Notification notification) {
        this.manager.notify(id, notification);
    }
}

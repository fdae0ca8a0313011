/*
 * Static helpers that build notification channels and channel groups; the private constructor
 * keeps the class from being instantiated.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;

/**
 * Builds notification channel objects; they take effect once handed to the NotificationManager.
 */
public final class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    public static NotificationChannel createChannel(final int importance, final String id, final String name) {
        // Takes importance first and passes it in the constructor's own order: id, name,
        // importance.
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannelGroup createChannelGroup(final String id, final String name) {
        return new NotificationChannelGroup(id, name);
    }
}

/*
 * Adds group descriptions to the API 26 channel support by overriding the one hook that sets them.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannelGroup;

/**
 * From P on, a channel group also carries the description that the config gives it.
 */
class BaseNotification28 extends BaseNotification26 {
    @Override
    public void setGroupDescription(final NotificationChannelGroup group, final String description) {
        group.setDescription(description);
    }

    public BaseNotification28() {
    }
}

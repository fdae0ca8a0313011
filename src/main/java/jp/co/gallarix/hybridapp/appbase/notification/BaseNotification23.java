/*
 * Pre-channel variant that makes a plain compat builder and leaves channel cleanup empty.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

class BaseNotification23 extends BaseNotification {
    @Override
    public final NotificationCompat.Builder createBuilder(Context context, String channelId) {
        // A missing notification service yields null, so callers must check the result before
        // building.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }

        // A null id falls back to the platform's default channel constant. Compat builders ignore
        // the channel id below API 26, and this variant is selected only there.
        if (channelId == null) {
            channelId = NotificationChannel.DEFAULT_CHANNEL_ID;
        }

        return new NotificationCompat.Builder(context, channelId);
    }

    @Override
    public final void cleanUpChannels(Context context) {
        // Does nothing.
    }

    public BaseNotification23() {
    }
}

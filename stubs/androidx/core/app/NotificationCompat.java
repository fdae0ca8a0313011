// Stand-in for androidx.core.app.NotificationCompat (AndroidX Core): handed on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static final int VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE;

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(final Context context, final String channelId) {
            // Needs API level 26, where AndroidX's builder also runs on older levels and uses the
            // channel id only where channels exist.
            this.builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(final CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        public Builder setSubText(final CharSequence text) {
            this.builder.setSubText(text);
            return this;
        }

        public Builder setContentText(final CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(final PendingIntent intent) {
            this.builder.setContentIntent(intent);
            return this;
        }

        public Builder setWhen(final long when) {
            this.builder.setWhen(when);
            return this;
        }

        public Builder setSmallIcon(final int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(final boolean autoCancel) {
            this.builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setVisibility(final int visibility) {
            this.builder.setVisibility(visibility);
            return this;
        }

        public Notification build() {
            return this.builder.build();
        }
    }
}

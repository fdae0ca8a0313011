// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a delivered message over its extras bundle.
package com.google.firebase.messaging;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import messaging.RegistryEntry;

public final class RemoteMessage {
    /** The extras of the delivered message. */
    public final Bundle bundle;

    /** The notification part; built by the caller from the bundle's notification keys. */
    public Notification notification;

    /**
     * Nothing reads the notification keys here, so notification stays null unless set, whereas
     * RemoteMessage.getNotification builds it from the bundle.
     */
    public RemoteMessage(final Bundle bundle) {
        this.bundle = bundle;
    }

    /** The string extras that are not message fields ("from", "collapse_key", "google.*", "gcm.*" ...). */
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();
        for (String key : this.bundle.keySet()) {
            final Object value = this.bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")
                    && !key.equals("message_id")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public static class Notification {
        public final String title;
        public final String titleLocKey;
        public final String[] titleLocArgs;
        public final String body;
        public final String bodyLocKey;
        public final String[] bodyLocArgs;
        public final String icon;
        public final String imageUrl;
        public final String sound;
        public final String tag;
        public final String color;
        public final String clickAction;
        public final String channelId;
        public final Uri link;
        public final String ticker;
        public final boolean sticky;
        public final boolean localOnly;
        public final boolean defaultSound;
        public final boolean defaultVibrateTimings;
        public final boolean defaultLightSettings;
        public final Integer notificationPriority;
        public final Integer visibility;
        public final Integer notificationCount;
        public final Long eventTime;
        public final int[] lightSettings;
        public final long[] vibrateTimings;

        public Notification(final RegistryEntry entry) {
            this.title = entry.getString("title");
            this.titleLocKey = entry.getString("title_loc_key");
            this.titleLocArgs = entry.getStrings("title_loc_args");
            this.body = entry.getString("body");
            this.bodyLocKey = entry.getString("body_loc_key");
            this.bodyLocArgs = entry.getStrings("body_loc_args");
            this.icon = entry.getString("icon");
            this.imageUrl = entry.getString("image");
            // Only gcm.n.sound is read; FCM prefers gcm.n.sound2 when it is set.
            this.sound = entry.getString("sound");
            this.tag = entry.getString("tag");
            this.color = entry.getString("color");
            this.clickAction = entry.getString("click_action");
            this.channelId = entry.getString("android_channel_id");
            // Only gcm.n.link is read; FCM prefers gcm.n.link_android when it is set.
            this.link = (entry.getString("link") != null) ? Uri.parse(entry.getString("link")) : null;
            this.ticker = entry.getString("ticker");
            this.sticky = entry.getBoolean("sticky");
            this.localOnly = entry.getBoolean("local_only");
            this.defaultSound = entry.getBoolean("default_sound");
            this.defaultVibrateTimings = entry.getBoolean("default_vibrate_timings");
            this.defaultLightSettings = entry.getBoolean("default_light_settings");
            this.notificationPriority = entry.getInteger("notification_priority");
            this.visibility = entry.getInteger("visibility");
            this.notificationCount = entry.getInteger("notification_count");
            this.eventTime = entry.getLong("event_time");
            final String[] light = entry.getStrings("light_settings");
            // A bad color or number throws from this constructor, whereas FCM logs a warning and
            // leaves the light settings null.
            this.lightSettings = (light != null && light.length == 3)
                    ? new int[] {Color.parseColor(light[0]), Integer.parseInt(light[1]), Integer.parseInt(light[2])} : null;
            final String[] vibrate = entry.getStrings("vibrate_timings");
            long[] timings = null;
            if (vibrate != null) {
                timings = new long[vibrate.length];
                for (int i = 0; i < vibrate.length; i++) {
                    timings[i] = Long.parseLong(vibrate[i]);
                }
            }
            this.vibrateTimings = timings;
        }
    }
}

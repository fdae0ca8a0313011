/*
 * Turns an incoming messaging broadcast into a plain map, stores it as JSON and hands it to the
 * listeners of the firebase_messaging plugin. onReceive wraps the intent extras in a RemoteMessage
 * and copies the sender, routing, id, timing and priority fields. When present, it also adds a
 * nested notification map. The map is saved in the plugin's database under a fresh random id while
 * holding databaseLock. Every registered OnMessageReceivedListener then gets that id and the map.
 * Nothing is stored or delivered when the plugin is absent or is not a FirebaseMessagingPlugin.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import messaging.RegistryEntry;

public class MessagingReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        RemoteMessage message = new RemoteMessage(extras);
        // A missing or differently typed plugin makes the receiver drop the broadcast before the
        // map is built.
        IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin messagingPlugin = (plugin instanceof FirebaseMessagingPlugin ? (FirebaseMessagingPlugin)plugin : null);
        if (messagingPlugin == null) {
            return;
        }
        // Optional string fields are copied only when present, so consumers must treat absent keys
        // as unknown. The data entry is written unconditionally.
        Map<String, Object> messageDictionary = new HashMap<>();
        String senderId = extras.getString("google.c.sender.id");
        if (senderId != null) {
            messageDictionary.put("senderId", senderId);
        }
        String from = message.bundle.getString("from");
        if (from != null) {
            messageDictionary.put("from", from);
        }
        String to = extras.getString("google.to");
        if (to != null) {
            messageDictionary.put("to", to);
        }
        Map<String, String> dataDictionary = message.getData();
        messageDictionary.put("data", dataDictionary);
        String collapseKey = extras.getString("collapse_key");
        if (collapseKey != null) {
            messageDictionary.put("collapseKey", collapseKey);
        }
        // The id is read from google.message_id first, and from message_id only when that key is
        // absent.
        String messageId = extras.getString("google.message_id");
        if (messageId == null) {
            messageId = extras.getString("message_id");
        }
        if (messageId != null) {
            messageDictionary.put("messageId", messageId);
        }
        String messageType = extras.getString("message_type");
        if (messageType != null) {
            messageDictionary.put("messageType", messageType);
        }
        // The sent time may arrive as a Long or as a numeric String. For example, "1500" gives
        // 1500, while a missing value, another type, or text such as "abc" gives 0; the text case
        // also logs a warning.
        Object sentTimeValue = extras.get("google.sent_time");
        long sentTime = 0;
        if (sentTimeValue instanceof Long) {
            sentTime = (Long)sentTimeValue;
        }
        else if (sentTimeValue instanceof String) {
            try {
                sentTime = Long.parseLong((String)sentTimeValue);
            }
            catch (NumberFormatException unused) {
                Log.w("FirebaseMessaging", "Invalid sent time: " + sentTimeValue);
                sentTime = 0;
            }
        }
        messageDictionary.put("sentTime", sentTime);
        // TTL is parsed the same way but as an Integer, defaulting to 0. It is read through
        // message.bundle rather than the raw extras.
        int TTL = 0;
        Object ttlValue = message.bundle.get("google.ttl");
        if (ttlValue instanceof Integer) {
            TTL = (int)ttlValue;
        }
        else if (ttlValue instanceof String) {
            try {
                TTL = Integer.parseInt((String)ttlValue);
            }
            catch (NumberFormatException unused) {
                Log.w("FirebaseMessaging", "Invalid TTL: " + ttlValue);
                TTL = 0;
            }
        }
        messageDictionary.put("ttl", TTL);
        // Priorities are encoded as 1 for "high", 2 for "normal" and 0 for anything else,
        // including a missing value. Because of this, the initial 2 is always overwritten below.
        int originalPriority = 2;
        // google.original_priority wins, and google.priority is consulted only when it is absent.
        String originalPriorityStr = message.bundle.getString("google.original_priority");
        if (originalPriorityStr == null) {
            originalPriorityStr = message.bundle.getString("google.priority");
        }
        if ("high".equals(originalPriorityStr)) {
            originalPriority = 1;
        }
        else if ("normal".equals(originalPriorityStr)) {
            originalPriority = 2;
        }
        else {
            originalPriority = 0;
        }
        messageDictionary.put("originalPriority", originalPriority);
        // The same variable now computes the delivered priority, which is stored under the key
        // priority.
        originalPriority = 2;
        originalPriorityStr = message.bundle.getString("google.delivered_priority");
        // This branch applies only when google.delivered_priority is absent. For example,
        // google.priority "high" with google.priority_reduced "1" gives originalPriority 1 but
        // priority 2.
        if (originalPriorityStr == null && "1".equals(message.bundle.getString("google.priority_reduced"))) {
            // A reduced priority is reported as normal
            originalPriority = 2;
        }
        else {
            // Otherwise the delivered value, or google.priority when that is missing, goes through
            // the same high/normal/other mapping.
            if (originalPriorityStr == null) {
                originalPriorityStr = message.bundle.getString("google.priority");
            }
            if ("high".equals(originalPriorityStr)) {
                originalPriority = 1;
            }
            else if ("normal".equals(originalPriorityStr)) {
                originalPriority = 2;
            }
            else {
                originalPriority = 0;
            }
        }
        messageDictionary.put("priority", originalPriority);
        // The notification part is built lazily when the bundle carries one
        Bundle messageBundle = message.bundle;
        if (message.notification == null && RegistryEntry.isNotification(messageBundle)) {
            message.notification = new RemoteMessage.Notification(new RegistryEntry(messageBundle));
        }
        RemoteMessage.Notification notification = message.notification;
        // Without a notification the output carries no notification key at all, rather than an
        // empty map.
        if (notification != null) {
            // The nested map follows the outer rule: strings, string arrays and nullable numbers
            // are added only when non-null, while the five booleans are always written.
            Map<String, Object> notificationDictionary = new HashMap<>();
            String title = notification.title;
            if (title != null) {
                notificationDictionary.put("title", title);
            }
            // Localization fields are renamed in the output. For example, titleLocKey becomes
            // titleLocalizationKey and titleLocArgs becomes titleLocalizationArgs.
            String titleLocKey = notification.titleLocKey;
            if (titleLocKey != null) {
                notificationDictionary.put("titleLocalizationKey", titleLocKey);
            }
            String[] titleLocArgs = notification.titleLocArgs;
            if (titleLocArgs != null) {
                notificationDictionary.put("titleLocalizationArgs", titleLocArgs);
            }
            String body = notification.body;
            if (body != null) {
                notificationDictionary.put("body", body);
            }
            String bodyLocKey = notification.bodyLocKey;
            if (bodyLocKey != null) {
                notificationDictionary.put("bodyLocalizationKey", bodyLocKey);
            }
            String[] bodyLocArgs = notification.bodyLocArgs;
            if (bodyLocArgs != null) {
                notificationDictionary.put("bodyLocalizationArgs", bodyLocArgs);
            }
            String icon = notification.icon;
            if (icon != null) {
                notificationDictionary.put("icon", icon);
            }
            String imageUrlString = notification.imageUrl;
            // The image URL string is passed through Uri.parse and back to a string, and a null
            // string yields no entry.
            Uri imageUrl = (imageUrlString != null ? Uri.parse(imageUrlString) : null);
            if (imageUrl != null) {
                notificationDictionary.put("imageUrl", imageUrl.toString());
            }
            String sound = notification.sound;
            if (sound != null) {
                notificationDictionary.put("sound", sound);
            }
            String tag = notification.tag;
            if (tag != null) {
                notificationDictionary.put("tag", tag);
            }
            String color = notification.color;
            if (color != null) {
                notificationDictionary.put("color", color);
            }
            String clickAction = notification.clickAction;
            if (clickAction != null) {
                notificationDictionary.put("clickAction", clickAction);
            }
            String channelId = notification.channelId;
            if (channelId != null) {
                notificationDictionary.put("channelId", channelId);
            }
            // link is already a Uri, so it is stored in string form.
            Uri link = notification.link;
            if (link != null) {
                notificationDictionary.put("link", link.toString());
            }
            String ticker = notification.ticker;
            if (ticker != null) {
                notificationDictionary.put("ticker", ticker);
            }
            boolean sticky = notification.sticky;
            notificationDictionary.put("sticky", sticky);
            boolean isLocalOnly = notification.localOnly;
            notificationDictionary.put("localOnly", isLocalOnly);
            boolean hasDefaultSound = notification.defaultSound;
            notificationDictionary.put("defaultSound", hasDefaultSound);
            // The output key defaultVibrateSettings comes from the field defaultVibrateTimings.
            boolean hasDefaultVibrateSettings = notification.defaultVibrateTimings;
            notificationDictionary.put("defaultVibrateSettings", hasDefaultVibrateSettings);
            boolean hasDefaultLightSettings = notification.defaultLightSettings;
            notificationDictionary.put("defaultLightSettings", hasDefaultLightSettings);
            Integer notificationPriority = notification.notificationPriority;
            if (notificationPriority != null) {
                notificationDictionary.put("notificationPriority", notificationPriority);
            }
            Integer visibility = notification.visibility;
            if (visibility != null) {
                notificationDictionary.put("visibility", visibility);
            }
            Integer notificationCount = notification.notificationCount;
            if (notificationCount != null) {
                notificationDictionary.put("notificationCount", notificationCount);
            }
            Long eventTime = notification.eventTime;
            if (eventTime != null) {
                notificationDictionary.put("eventTime", eventTime);
            }
            // Light settings and vibrate timings are stored as primitive arrays, leaving their
            // JSON form to JSONUtilities.
            int[] lightSettings = notification.lightSettings;
            if (lightSettings != null) {
                notificationDictionary.put("lightSettings", lightSettings);
            }
            long[] vibrateTimings = notification.vibrateTimings;
            if (vibrateTimings != null) {
                notificationDictionary.put("vibrateTimings", vibrateTimings);
            }
            messageDictionary.put("notification", notificationDictionary);
        }
        // Hyphens are stripped and letters lowercased, giving a fresh 32-character hex key. The
        // stored record and the listener call share this key.
        String messageGuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
        // The write is skipped when the database is null, but listeners are still notified below
        // with the same key.
        synchronized (messagingPlugin.databaseLock) {
            if (messagingPlugin.database != null) {
                messagingPlugin.database.putString(messageGuid, JSONUtilities.toJSONString(messageDictionary));
            }
        }
        // Listeners receive the live map rather than the stored JSON. They are called on the
        // thread running onReceive while the listener list is locked.
        synchronized (messagingPlugin.onMessageReceivedListeners) {
            for (FirebaseMessagingPlugin.OnMessageReceivedListener listener : messagingPlugin.onMessageReceivedListeners) {
                listener.onMessageReceived(messageGuid, messageDictionary);
            }
        }
    }
}

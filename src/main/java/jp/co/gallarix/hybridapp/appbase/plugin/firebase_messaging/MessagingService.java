/*
 * Forwards Firebase messaging service callbacks to the listener lists of the firebase_messaging
 * plugin. New tokens go to OnNewTokenListeners, and deleted-message notices go to
 * OnDeletedMessagesListeners. Each callback looks the plugin up again and returns silently when it
 * is missing. It iterates its list while synchronized on it, skipping null entries.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public final void onNewToken(String token) {
        // Without a FirebaseMessagingPlugin the new token is delivered nowhere, since nothing here
        // stores it.
        IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin messagingPlugin = (plugin instanceof FirebaseMessagingPlugin ? (FirebaseMessagingPlugin)plugin : null);
        if (messagingPlugin == null) {
            return;
        }
        synchronized (messagingPlugin.onNewTokenListeners) {
            for (FirebaseMessagingPlugin.OnNewTokenListener listener : messagingPlugin.onNewTokenListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onNewToken(token);
            }
        }
    }

    /**
     * Left empty, so payloads arriving through this callback reach no plugin listener; message
     * maps are built only in MessagingReceiver.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Does nothing.
    }

    @Override
    public final void onDeletedMessages() {
        // Listeners get no arguments, so they learn only that messages were deleted, not which
        // ones or how many.
        IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin messagingPlugin = (plugin instanceof FirebaseMessagingPlugin ? (FirebaseMessagingPlugin)plugin : null);
        if (messagingPlugin == null) {
            return;
        }
        synchronized (messagingPlugin.onDeletedMessagesListeners) {
            for (FirebaseMessagingPlugin.OnDeletedMessagesListener listener : messagingPlugin.onDeletedMessagesListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onDeletedMessages();
            }
        }
    }
}

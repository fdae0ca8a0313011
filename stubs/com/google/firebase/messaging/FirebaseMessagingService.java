// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging): a Service that turns a delivered intent into its callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Action of a token refresh; the token is the extra "token". */
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /**
     * A new token goes to onNewToken; otherwise the extra "message_type" picks the callback, and a
     * message without one (or "gcm") goes to onMessageReceived.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Callbacks run synchronously on the main thread here, unlike FirebaseMessagingService,
        // which calls them on a background executor.
        if (intent != null) {
            final Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
            final String messageId = extras.getString("google.message_id", extras.getString("message_id"));
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(extras.getString("token"));
            } else if ("deleted_messages".equals(extras.getString("message_type"))) {
                onDeletedMessages();
            } else if ("send_event".equals(extras.getString("message_type"))) {
                onMessageSent(messageId);
            } else if ("send_error".equals(extras.getString("message_type"))) {
                // A plain Exception carries the error text; FirebaseMessagingService passes a
                // SendException.
                onSendError(messageId, new Exception(extras.getString("error")));
            } else {
                onMessageReceived(new RemoteMessage(extras));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    public void onNewToken(final String token) {
    }

    public void onMessageReceived(final RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(final String msgId) {
    }

    public void onSendError(final String msgId, final Exception exception) {
    }
}

/*
 * Feeds Firebase Cloud Messaging intents to the app's MessagingReceiver and MessagingService, then
 * checks what the firebase_messaging plugin hands its listeners and stores. setUp registers a
 * listener on the plugin from PluginManager that records every message map; receive calls the
 * receiver directly and returns the latest map. One test sends a real broadcast, then restarts the
 * plugin to read its stored copy. The others check how extras are parsed into the map.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private Context context;
    private FirebaseMessagingPlugin plugin;
    private final List<Map<String, Object>> received = new ArrayList<>();

    @Before
    public void setUp() {
        this.context = RuntimeEnvironment.getApplication();
        this.plugin = (FirebaseMessagingPlugin) PluginManager.getInstance().getPlugin("firebase_messaging");
        // The listener ignores the id and keeps each map in arrival order.
        this.plugin.onMessageReceivedListeners.add((id, message) -> this.received.add(message));
    }

    private Map<String, Object> receive(final String... extras) {
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // onReceive is called directly, with no broadcast or looper, so the message is recorded by
        // the time it returns.
        new MessagingReceiver().onReceive(this.context, intent);
        return this.received.get(this.received.size() - 1);
    }

    @Test
    public void deliveredPushIsStoredAndSurvivesRestart() throws Exception {
        // The package is set so the broadcast reaches the app's receiver. Sent time is put as a
        // long and ttl as an int, the typed forms.
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(this.context.getPackageName());
        intent.putExtra("from", "1234567890");
        intent.putExtra("google.message_id", "0:42");
        intent.putExtra("google.sent_time", 1700000000000L);
        intent.putExtra("google.ttl", 3600);
        intent.putExtra("gcm.n.title", "Hello");
        intent.putExtra("gcm.n.body", "World");
        intent.putExtra("placeId", "p1");
        this.context.sendBroadcast(intent);
        // Delivers the queued broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, this.received.size());

        // Ends the plugin before a new instance opens the same stored data.
        this.plugin.onTerminate();
        final FirebaseMessagingPlugin restarted = new FirebaseMessagingPlugin();
        restarted.onCreate((BaseApplication) this.context);
        // Exactly one entry is stored, holding the message as JSON.
        final List<String> keys = restarted.database.keyStrings();
        assertEquals(1, keys.size());
        final JSONObject stored = new JSONObject(restarted.database.getString(keys.get(0)));
        assertEquals("1234567890", stored.getString("from"));
        assertEquals("0:42", stored.getString("messageId"));
        assertEquals(1700000000000L, stored.getLong("sentTime"));
        assertEquals(3600, stored.getInt("ttl"));
        assertEquals("p1", stored.getJSONObject("data").getString("placeId"));
        // Only placeId lands in data; from and the google. and gcm. keys become fields or the
        // notification instead.
        assertEquals(1, stored.getJSONObject("data").length());
        // gcm.n.title and gcm.n.body become the notification's title and body.
        assertEquals("Hello", stored.getJSONObject("notification").getString("title"));
        assertEquals("World", stored.getJSONObject("notification").getString("body"));
        restarted.onTerminate();
    }

    @Test
    public void sentTimeAndTtlAcceptNumbersAndStringsElseZero() {
        // Numeric strings are parsed, sentTime as a Long and ttl as an Integer; assertEquals
        // against an Object needs those exact types.
        Map<String, Object> message = receive("google.sent_time", "1234", "google.ttl", "60");
        assertEquals(1234L, message.get("sentTime"));
        assertEquals(60, message.get("ttl"));
        // Unparseable strings give 0, in the same types.
        message = receive("google.sent_time", "soon", "google.ttl", "long");
        assertEquals(0L, message.get("sentTime"));
        assertEquals(0, message.get("ttl"));
        // There are no gcm.n keys, so the map has no notification.
        assertFalse(message.containsKey("notification"));
    }

    @Test
    public void prioritiesFollowTheirFallbacks() {
        // In these expectations high is 1, normal is 2 and anything else is 0; originalPriority is
        // read from google.original_priority.
        Map<String, Object> message = receive("google.original_priority", "high", "google.priority", "normal");
        assertEquals(1, message.get("originalPriority"));
        assertEquals(2, message.get("priority"));
        // Without original_priority, originalPriority falls back to google.priority, while
        // priority_reduced "1" makes priority 2 whatever google.priority says.
        message = receive("google.priority", "high", "google.priority_reduced", "1");
        assertEquals(1, message.get("originalPriority"));
        assertEquals(2, message.get("priority"));
        // delivered_priority sets priority directly; with neither original_priority nor priority
        // present, originalPriority is 0.
        message = receive("google.delivered_priority", "high", "google.priority_reduced", "1");
        assertEquals(0, message.get("originalPriority"));
        assertEquals(1, message.get("priority"));
        // An unknown word gives 0 for both.
        message = receive("google.priority", "urgent");
        assertEquals(0, message.get("originalPriority"));
        assertEquals(0, message.get("priority"));
    }

    @Test
    public void serviceHandsTokenAndDeletionToListeners() {
        final List<String> events = new ArrayList<>();
        this.plugin.onNewTokenListeners.add(token -> events.add("token " + token));
        this.plugin.onDeletedMessagesListeners.add(() -> events.add("deleted"));
        // A NEW_TOKEN intent with a token extra is expected to reach the token listeners as t1.
        final Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t1");
        Robolectric.buildService(MessagingService.class, token).create().startCommand(0, 1);
        // A messaging event of type deleted_messages is expected to reach the deleted-messages
        // listeners.
        final Intent deleted = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages");
        Robolectric.buildService(MessagingService.class, deleted).create().startCommand(0, 2);
        // Both arrive in the order their commands were started.
        assertEquals(List.of("token t1", "deleted"), events);
    }
}

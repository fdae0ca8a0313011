/*
 * Implements both plugin interfaces. Through the application lifecycle it opens a LevelDB store in
 * a firebase_messaging folder under the app's files directory on create and closes it on
 * terminate. Through INotificationPlugin it reports the runtime permission needed to show
 * notifications. Every access to database goes through databaseLock, and the three listener lists
 * and interfaces define callbacks for received messages, new tokens and deleted messages.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.Manifest;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

/**
 * The push messaging plugin: keeps received messages in a LevelDB under the app's files folder
 * and hands messages, tokens and deletions to its listeners.
 */
public class FirebaseMessagingPlugin implements IPluginBase, INotificationPlugin {
    /** Guards database. */
    public final Object databaseLock = new Object();

    /** The message store, open between onCreate and onTerminate. */
    public LevelDB database;

    public final List<OnMessageReceivedListener> onMessageReceivedListeners = new ArrayList<>();

    public final List<OnNewTokenListener> onNewTokenListeners = new ArrayList<>();

    public final List<OnDeletedMessagesListener> onDeletedMessagesListeners = new ArrayList<>();

    public interface OnMessageReceivedListener {
        void onMessageReceived(String messageId, Map<String, Object> message);
    }

    public interface OnNewTokenListener {
        void onNewToken(String token);
    }

    public interface OnDeletedMessagesListener {
        void onDeletedMessages();
    }

    @Override
    public void onCreate(final BaseApplication baseApplication) {
        final File dir = new File(baseApplication.getFilesDir(), "firebase_messaging");
        synchronized (this.databaseLock) {
            // Options(true) lets the store be created when the folder holds none, as LevelDBTest
            // relies on for a fresh path.
            this.database = LevelDB.create(dir.getAbsolutePath(), new LevelDB.Options(true));
        }
    }

    @Override
    public void onTerminate() {
        synchronized (this.databaseLock) {
            // The null check makes a second onTerminate, or one without onCreate, do nothing.
            if (this.database != null) {
                this.database.close();
                // Clearing the field under the lock means no holder of the lock sees a closed
                // store.
                this.database = null;
            }
        }
    }

    /** POST_NOTIFICATIONS from API 33; nothing before. */
    @Override
    public String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] {Manifest.permission.POST_NOTIFICATIONS};
        }
        // An empty array rather than null, so callers can treat every version alike.
        return new String[0];
    }
}

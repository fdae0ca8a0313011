/*
 * Hides notification builder creation and channel cleanup behind one shared instance chosen by the
 * device's API level. Callers use getInstance() and never pick a version themselves.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public abstract class BaseNotification {
    public abstract NotificationCompat.Builder createBuilder(Context context, String channelId);
    public abstract void cleanUpChannels(Context context);

    /**
     * The static block of this holder class runs on first access and picks the API 28+, API 26–27
     * or older variant. For example, a device on API 27 gets BaseNotification26.
     */
    public static final class InstanceHolder {
        public static BaseNotification instance;

        static {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                instance = new BaseNotification28();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                instance = new BaseNotification26();
            } else {
                instance = new BaseNotification23();
            }
        }
    }

    public static BaseNotification getInstance() {
        return InstanceHolder.instance;
    }
}

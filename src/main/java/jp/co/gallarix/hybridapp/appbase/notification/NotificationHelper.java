/*
 * Static helpers around one fixed notification channel id and default-amplitude vibration effects.
 * All of them use API 26 classes, so callers must run on API 26 or later.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.VibrationEffect;

public abstract class NotificationHelper {
    /**
     * findChannel and createChannel use the same id, so the lookup finds the channel made by
     * createChannel once that channel is registered with the manager.
     */
    public static NotificationChannel findChannel(NotificationManager manager) {
        return manager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createChannel(String channelName) {
        return new NotificationChannel("com.google.android.gms.availability", channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static VibrationEffect createOneShotVibration(long milliseconds) {
        return VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static VibrationEffect createWaveformVibration(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}

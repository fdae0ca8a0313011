/*
 * Started service that keeps the SDK running and, from API 26, can promote itself to the
 * foreground. onStartCommand restores the shared manager when the system restarts the service with
 * a null intent or the caller asks for it. It then reads and clears a one-shot
 * "isForegroundService" preference and, if that is set, shows a notification whose tap opens the
 * app's settings page. Each path reports back through performAiBeaconServiceRunCompletion.
 * onDestroy stops monitoring and clears the manager's serviceIntent. START_STICKY asks the system
 * to restart the service after it is killed, which is what produces the null-intent case.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.provider.Settings;

public class AIBeaconService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        AILog.d("invoke");
        // Returns no binder, so the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        AILog.d("invoke");
    }

    @Override
    public void onDestroy() {
        AILog.d("invoke");

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        AILog.d("AIBeaconManager.sharedInstance = " + aiBeaconManager);
        // Stops monitoring, with false as the argument, and drops the manager's reference to this
        // service's intent.
        aiBeaconManager.stopAiBeaconMonitoring(false);
        aiBeaconManager.serviceIntent = null;
    }

    @Override
    public void onRebind(Intent intent) {
        AILog.d("invoke");
        AILog.d("intent = " + intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AILog.d("invoke");
        AILog.d("intent = " + intent + ", flags = " + flags + ", startId = " + startId);

        boolean isRestoreAiBeaconManager = false;
        // A null intent comes from a sticky restart by the system, so the manager's state has to
        // be rebuilt from the application context.
        if (intent == null) {
            AILog.d("restart service by system");
            isRestoreAiBeaconManager = true;
        } else if (intent.hasExtra("isRestoreAiBeaconManager")) {
            isRestoreAiBeaconManager = intent.getBooleanExtra("isRestoreAiBeaconManager", false);
        }

        AILog.d("isRestoreAiBeaconManager = " + isRestoreAiBeaconManager);

        if (isRestoreAiBeaconManager) {
            AILog.d("restore AIBeaconManager");
            AIBeaconManager.restore(AIBeaconApplication.applicationContext);
        }

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android 8.0以上
            AILog.d("background execution limits workaround");
            Context context = AIBeaconManager.getContext();
            // Without a context, completion is still reported, the service stops itself, and
            // START_NOT_STICKY keeps the system from restarting it.
            if (context == null) {
                AILog.d("error: context is null");
                aiBeaconManager.performAiBeaconServiceRunCompletion();
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            SharedPreferences sharedPreference = AIUtils.getSharedPreference(context);
            boolean isForegroundService = false;
            if (sharedPreference != null) {
                isForegroundService = sharedPreference.getBoolean("isForegroundService", false);
            }
            if (sharedPreference != null) {
                // The flag is removed right after it is read, and commit writes synchronously. A
                // later start stays non-foreground unless the flag is written again first.
                sharedPreference.edit().remove("isForegroundService").commit();
            }

            AILog.d("isForegroundService = " + isForegroundService);
            if (isForegroundService) {
                AILog.d("start foreground");

                String appName = AIUtils.getAppName(context, "");
                String channelName = "フォアグラウンドサービス通知";
                int notificationId = 1;
                String notificationTitle = "「" + appName + "」のサービスが実行中です";
                String notificationText = "タップして設定を表示";
                String notificationChannelId = "aibeacon_foreground_service";
                int smallIcon = aiBeaconManager.notificationSmallIconId;
                // Tapping the notification opens the system detail page for the app's own package.
                Intent contentTapIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                contentTapIntent.setData(AIUtils.getPackageNameUri(context, ""));

                PendingIntent contentIntent = PendingIntent.getActivity(context, 1, contentTapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The channel is created before the notification is built, because the
                // notification refers to it by id.
                AIBeaconManager.createNotificationChannel(context, notificationChannelId, channelName);

                // On API 26 the channel id is passed as an empty string. From API 27 the channel
                // created above is used.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O_MR1) {
                    notificationChannelId = "";
                }

                // Uses notification id 1. The small icon comes from notificationSmallIconId on the
                // shared manager.
                startForeground(notificationId, AIBeaconManager.createNotification(context, notificationTitle, notificationText, smallIcon, null, contentIntent, notificationChannelId));
            } else {
                AILog.d("not foreground service");
            }
        }

        aiBeaconManager.performAiBeaconServiceRunCompletion();
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AILog.d("invoke");
        AILog.d("intent = " + intent);
        // Returning true asks for onRebind, rather than onBind, when clients bind again.
        return true;
    }
}

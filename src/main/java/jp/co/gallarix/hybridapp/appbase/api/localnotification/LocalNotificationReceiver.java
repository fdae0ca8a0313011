/*
 * Handles the alarm broadcast for one alert id. When a schedule is stored, the package has a
 * launch intent and BaseNotification returns a builder, it posts a notification whose tap reopens
 * the launch activity carrying the stored uri. In every case with an alert id, it then cancels the
 * alarm and re-reads the row. One-shot rows are deleted. Repeating rows are re-armed from their
 * original fireDate, which LocalNotificationScheduler.scheduleAlarm moves to the next future time.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationScheduler.RepeatInterval;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationScheduler.ScheduleInfo;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

public final class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String alertId = intent.getStringExtra("alert_id");
        // A broadcast without an alert id is ignored entirely, including the cancel and reschedule
        // steps.
        if (null == alertId) {
            return;
        }
        ScheduleInfo si = new LocalNotificationDatabase(context).getSchedule(alertId);
        if (si != null) {
            final PackageManager pm = context.getPackageManager();
            Intent activityIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            if (activityIntent != null) {
                // The click intent is made explicit by copying the launch activity's component.
                // CLEAR_TOP is added so an existing instance of that activity is reused.
                Intent intentClick = new Intent("NATIVE_NOTIFICATION_CLICK_ACTION");
                intentClick.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Uri uri = si.uri;
                if (uri != null) {
                    intentClick.putExtra("native_notification_click_url", uri);
                }
                intentClick.setComponent(activityIntent.getComponent());

                // On API 31 and up, FLAG_IMMUTABLE is added, because a mutability flag is required
                // there.
                int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                }
                // The alert id's hashCode is the request code. With FLAG_UPDATE_CURRENT, a second
                // firing of the same alert replaces the extras of the earlier PendingIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(context, alertId.hashCode(), intentClick, pendingIntentFlags);
                NotificationCompat.Builder builder = BaseNotification.getInstance().createBuilder(context, si.channelId);
                if (builder != null) {
                    if (si.title != null) {
                        builder.setContentTitle(si.title);
                    } else {
                        // Without a stored title, the app's label is shown.
                        builder.setContentTitle(context.getApplicationInfo().loadLabel(pm).toString());
                    }
                    if (si.subtitle != null) {
                        builder.setSubText(si.subtitle);
                    }
                    // The icon is looked up by name. A result of 0 means no such mipmap, and then
                    // the builder's icon is left as created.
                    int iconResId = context.getResources().getIdentifier("ic_notification", "mipmap", context.getPackageName());
                    builder.setContentText(si.body);
                    builder.setContentIntent(contentIntent);
                    builder.setWhen(System.currentTimeMillis());
                    if (iconResId != 0) {
                        builder.setSmallIcon(iconResId);
                    }
                    builder.setAutoCancel(true);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                    NotificationManagerCompat ncm = NotificationManagerCompat.from(context);
                    // Using the same hashCode as the notification id means a repeated alert
                    // replaces its previous notification.
                    ncm.notify(alertId.hashCode(), builder.build());
                }
            }
        }
        // 明示的にキャンセルする
        LocalNotificationScheduler.cancelAlarm(context, alertId);
        // 通知のデータをDBから削除、または再登録する
        LocalNotificationDatabase ndb = new LocalNotificationDatabase(context);
        // Read again after cancelling. If the row is gone, nothing is deleted or rescheduled.
        ScheduleInfo storedSchedule = ndb.getSchedule(alertId);
        if (storedSchedule != null) {
            RepeatInterval ri = storedSchedule.repeatInterval;
            if (RepeatInterval.NONE == ri) {
                ndb.delete(alertId);
            } else {
                // 繰り返し登録
                LocalNotificationScheduler.scheduleAlarm(context, alertId, storedSchedule.fireDate, ri);
            }
        }
    }
}

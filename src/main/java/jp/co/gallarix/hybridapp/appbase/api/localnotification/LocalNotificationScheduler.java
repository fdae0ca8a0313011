/*
 * Arms, cancels and restores exact alarms for stored local notifications. createPendingIntent
 * rebuilds the same PendingIntent from an alert id, so arming and cancelling match. scheduleAlarm
 * uses a one-shot date as given. For a repeating schedule whose date has passed, it moves the date
 * to the next future occurrence: by calendar month for MONTH and by whole millisecond intervals
 * otherwise. restoreAlarms cancels and re-arms every stored schedule. ScheduleInfo carries one
 * row's values.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;

import java.io.File;
import java.util.Calendar;

final class LocalNotificationScheduler {

    /**
     * One stored schedule as the receiver reads it. The receiver treats title, subtitle and uri as
     * possibly null.
     */
    public static class ScheduleInfo {
        public final String title;
        public final String subtitle;
        public final String body;
        public final Uri uri;
        public final long fireDate;
        public final RepeatInterval repeatInterval;
        public final String channelId;

        public ScheduleInfo(String title, String subtitle, String body, Uri uri, long fireDate, RepeatInterval repeatInterval, String channelId) {
            this.title = title;
            this.subtitle = subtitle;
            this.body = body;
            this.uri = uri;
            this.fireDate = fireDate;
            this.repeatInterval = repeatInterval;
            this.channelId = channelId;
        }
    }

    public enum RepeatInterval {
        NONE("none", 0),
        MINUTE("minute", 60000),
        HOUR("HOUR", 3600000),
        DAY("day", 86400000),
        WEEK("week", 604800000),
        MONTH("month", 0), // monthの時はこの変数を使わない
        ;

        public final String label;
        // fireDateからの繰り返し間隔のミリ秒
        public final long intervalMillis;

        RepeatInterval(String label, long intervalMs) {
            this.label = label;
            this.intervalMillis = intervalMs;
        }

        /**
         * Reverses the label mapping. An unknown label throws IllegalArgumentException, and a null
         * label throws NullPointerException from the string switch.
         */
        public static RepeatInterval fromLabel(String label) {
            switch (label) {
                case "none": {
                    return NONE;
                }
                case "month": {
                    return MONTH;
                }
                case "week": {
                    return WEEK;
                }
                case "day": {
                    return DAY;
                }
                case "HOUR": {
                    return HOUR;
                }
                case "minute": {
                    return MINUTE;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    public static void scheduleAlarm(Context context, String alertId, long fireDate, RepeatInterval interval) {
        long now = System.currentTimeMillis();
        long next = fireDate;
        // NONE schedules and dates still in the future are armed unchanged. A one-shot date in the
        // past is armed as is.
        if (RepeatInterval.NONE != interval && now >= next) {
            if (RepeatInterval.MONTH == interval) {
                Calendar ca = Calendar.getInstance();
                ca.setTimeInMillis(fireDate);
                Calendar cnow = Calendar.getInstance();
                cnow.setTimeInMillis(now);
                // 同一の日付の時刻の設定 (a day past the month's end becomes its last day)
                cnow.set(Calendar.DATE, Math.min(ca.get(Calendar.DATE), cnow.getActualMaximum(Calendar.DATE)));
                cnow.set(Calendar.HOUR_OF_DAY, ca.get(Calendar.HOUR_OF_DAY));
                cnow.set(Calendar.MINUTE, ca.get(Calendar.MINUTE));
                cnow.set(Calendar.SECOND, ca.get(Calendar.SECOND));
                cnow.set(Calendar.MILLISECOND, ca.get(Calendar.MILLISECOND));
                next = cnow.getTime().getTime();
                // 過去日付の場合は加算の補正を行う
                if (next < now) {
                    // Calendar months are 0-based. For example, December is 11, so 11 + 1 = 12
                    // exceeds DECEMBER and becomes January of the next year.
                    int upmonth = cnow.get(Calendar.MONTH) + 1 ;
                    int upyear = cnow.get(Calendar.YEAR);
                    if (upmonth > Calendar.DECEMBER) {
                        // 今年から次年度
                        upyear = upyear + 1;
                        // 来年の1月に補正
                        upmonth = Calendar.JANUARY;
                    }
                    // The day is set again once the month is known, as above.
                    cnow.set(Calendar.DATE, 1);
                    // Example: a fireDate of Jan 31 10:00 and a now of Mar 31 11:00 give Mar 31
                    // 10:00, which is past. So the month becomes April and the day becomes min(31,
                    // 30) = 30, giving Apr 30 10:00.
                    cnow.set(Calendar.MONTH,upmonth);
                    cnow.set(Calendar.YEAR,upyear);
                    cnow.set(Calendar.DATE, Math.min(ca.get(Calendar.DATE), cnow.getActualMaximum(Calendar.DATE)));
                    next = cnow.getTime().getTime();
                }
            } else {
                long intervalMs = interval.intervalMillis;
                // 辻褄合わせ
                long mod = (now - next) % intervalMs;
                next = now + (intervalMs - mod);
            }
        }
        Object o = context.getSystemService(Context.ALARM_SERVICE);
        if (o instanceof AlarmManager) {
            AlarmManager am = (AlarmManager) o;
            // On Android 12 and later without the exact-alarm permission, no alarm is set and
            // nothing reports it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, next, createPendingIntent(context, alertId));
            }
        }
    }

    public static void cancelAlarm(Context context, String alertId) {
        Object o = context.getSystemService(Context.ALARM_SERVICE);
        if (!(o instanceof AlarmManager)) {
            return;
        }
        AlarmManager am = (AlarmManager) o;
        PendingIntent pendingIntent = createPendingIntent(context, alertId);
        // Both the alarm and the PendingIntent itself are cancelled.
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static PendingIntent createPendingIntent(Context context, String alertId) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("alert_id", alertId);
        // On Android 12 and later, a mutability flag is required, so FLAG_IMMUTABLE is passed;
        // earlier versions use no flags.
        int pendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, alertId.hashCode(), intent, pendingIntentFlags);
    }

    public static void restoreAlarms(Context context) {
        File f = context.getDatabasePath("api_local_notification.db");
        // There is nothing to restore when the file is absent, as after the clear-all action
        // deleted it.
        if (f == null || !f.exists()) {
            return;
        }
        LocalNotificationDatabase db = new LocalNotificationDatabase(context);
        String[] nids = db.getAlertIds();
        if (nids != null) {
            for (String nid : nids) {
                ScheduleInfo si = db.getSchedule(nid);
                if (si != null) {
                    // 事前に一度キャンセルする
                    cancelAlarm(context, nid);
                    // Scheduled from the stored fireDate, so repeating alerts advance past now
                    // while one-shot ones keep their original time.
                    scheduleAlarm(context, nid, si.fireDate, si.repeatInterval);
                }
            }
        }
    }
}

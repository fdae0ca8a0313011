/*
 * Exposes local-notification actions to the page by registering each method name with its own
 * LocalNotificationCommand, which receives this executor and an integer selecting the action.
 * Methods registered as no-arg take no object argument, and the others take one. The AlarmManager
 * is fetched once here for the commands to use.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Local notifications that the page schedules; each method name is paired with one
 * LocalNotificationCommand action. restoreAlarms is the application-create hook.
 */
public final class LocalNotification extends ApiExecutor {
    public final AlarmManager alarmManager;

    public LocalNotification(final Context context) {
        super(context);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The bridge answers error 4 when a method registered as no-arg is called with an object
        // argument, as ApiBridgeTest shows for getTextZoom.
        registerNoArgMethod("requestExactAlarmPermission", new LocalNotificationCommand(this, 0));
        registerObjectArgsMethod("schedule", new LocalNotificationCommand(this, 1));
        registerObjectArgsMethod("cancel", new LocalNotificationCommand(this, 2));
        registerNoArgMethod("cancelAll", new LocalNotificationCommand(this, 3));
        registerNoArgMethod("canScheduleExactAlarms", new LocalNotificationCommand(this, 4));
        registerNoArgMethod("getBadge", new LocalNotificationCommand(this, 5));
        registerObjectArgsMethod("setBadge", new LocalNotificationCommand(this, 5));
    }

    /**
     * Sets the stored alarms again at app start, as alarms do not outlive the process.
     */
    public static void restoreAlarms(final BaseApplication application) {
        LocalNotificationScheduler.restoreAlarms(application);
    }
}

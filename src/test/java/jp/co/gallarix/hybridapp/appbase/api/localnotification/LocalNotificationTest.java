/*
 * Exercises the LocalNotification bridge object end to end. Notifications are scheduled through
 * the page, their alarms are fired with Robolectric's ShadowAlarmManager, and the posted
 * notifications are read from the shadow NotificationManager. Rows in LocalNotificationDatabase
 * are checked alongside the alarms, because the one-shot, repeat, cancel and restart cases keep or
 * drop them differently. Exact alarms are allowed before each start; one test revokes them to see
 * the failure.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.BridgeTestSupport;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** The LocalNotification API called as the page calls it, and its alarms fired as Android fires them. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private BridgeTestSupport app;
    private ShadowAlarmManager alarms;
    /**
     * JUnit builds a new instance per test, so each test gets a time one minute ahead, which still
     * lies in the future when it is scheduled.
     */
    private final long fireDate = System.currentTimeMillis() + 60000;

    @Before
    public void start() {
        // The flag is static and is set again before every test, so scheduleErrors turning it off
        // leaves the other tests unaffected.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        this.app = BridgeTestSupport.start();
        this.app.finishLoading();
        this.alarms = shadowOf(this.app.activity.getSystemService(AlarmManager.class));
    }

    private String call(final String method, final JSONObject args) {
        return this.app.call("LocalNotification", "o", method, args, "cb");
    }

    private JSONObject notice(final String alertId) throws Exception {
        // Holds every field schedule needs; tests remove one with put(key, null), which org.json
        // treats as removal.
        return new JSONObject().put("alertId", alertId).put("alertTitle", "Title").put("alertBody", "Body")
                .put("channelId", "default").put("fireDate", this.fireDate).put("uri", "https://example.org/");
    }

    private List<Notification> fireAll() {
        // Fires each alarm by sending its PendingIntent without moving the clock; the idle after
        // the loop lets the resulting work post its notifications.
        for (final ShadowAlarmManager.ScheduledAlarm alarm : this.alarms.getScheduledAlarms()) {
            this.alarms.fireAlarm(alarm);
        }
        BridgeTestSupport.idle();
        return shadowOf(this.app.activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void scheduledNotificationFiresAndShows() throws Exception {
        // schedule answers with the alert id.
        assertEquals(this.app.answer(", \"a1\""), call("schedule", notice("a1")));
        // The alarm is set for exactly fireDate.
        assertEquals(this.fireDate, this.alarms.peekNextScheduledAlarm().triggerAtTime);
        final List<Notification> shown = fireAll();
        assertEquals(1, shown.size());
        final Notification notification = shown.get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent carries the click action that the app's activity handles.
        final Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("NATIVE_NOTIFICATION_CLICK_ACTION", click.getAction());
        // Tapping it opens the app on the notification's page.
        assertEquals("https://example.org/", BridgeTestSupport.start(BaseActivity.class, click).webView.getLastLoadedUrl());
        // A one-shot notification is gone once shown.
        assertNull(new LocalNotificationDatabase(this.app.activity).getSchedule("a1"));
        // No alarm remains either.
        assertTrue(this.alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void repeatingNotificationIsSetAgain() throws Exception {
        // Same notice as the one-shot test, with an hourly repeat added.
        final String answer = call("schedule", notice("a2").put("repeatInterval", "hour"));
        assertEquals(this.app.answer(", \"a2\""), answer);
        assertEquals(1, fireAll().size());
        // The clock has not moved, so fireDate is still the next hourly time ahead, and the alarm
        // is expected there again.
        assertEquals(this.fireDate, this.alarms.peekNextScheduledAlarm().triggerAtTime);
        // The stored row keeps its HOUR interval, which a later restore reads.
        assertEquals(LocalNotificationScheduler.RepeatInterval.HOUR, new LocalNotificationDatabase(this.app.activity).getSchedule("a2").repeatInterval);
    }

    @Test
    public void cancelledNotificationsNeverShow() throws Exception {
        call("schedule", notice("a3"));
        call("schedule", notice("a4"));
        call("schedule", notice("a5"));
        // Cancelling a3 answers with no arguments and drops one of the three alarms.
        assertEquals(this.app.answer(""), call("cancel", new JSONObject().put("alertId", "a3")));
        assertEquals(2, this.alarms.getScheduledAlarms().size());
        assertEquals(this.app.answer(""), call("cancelAll", null));
        // No alarm remains to fire, so nothing is shown.
        assertTrue(fireAll().isEmpty());
        assertEquals(0, new LocalNotificationDatabase(this.app.activity).getAlertIds().length);
        // Cancelling an id that is no longer stored gives error 1.
        assertEquals(this.app.error(1), call("cancel", new JSONObject().put("alertId", "a3")));
    }

    @Test
    public void restartRestoresPendingAlarms() throws Exception {
        call("schedule", notice("a6"));
        // Removes only the alarm and leaves the stored schedule, as a device reboot would.
        LocalNotificationScheduler.cancelAlarm(this.app.activity, "a6");
        assertTrue(this.alarms.getScheduledAlarms().isEmpty());
        ((ApiClassSpec) ApiManager.specs.get("LocalNotification")).onCreate.create((BaseApplication) this.app.activity.getApplication());
        // Running the spec's onCreate hook, as application start does, sets the alarm again from
        // the stored row at the same fireDate.
        assertEquals(this.fireDate, this.alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void scheduleErrors() throws Exception {
        // A missing body, a missing channel, a fireDate in the past and an unknown interval each
        // give error 1.
        assertEquals(this.app.error(1), call("schedule", notice("e").put("alertBody", null)));
        assertEquals(this.app.error(1), call("schedule", notice("e").put("channelId", null)));
        assertEquals(this.app.error(1), call("schedule", notice("e").put("fireDate", System.currentTimeMillis() - 1000)));
        assertEquals(this.app.error(1), call("schedule", notice("e").put("repeatInterval", "year")));
        // Stores e, so the next schedule reuses its id.
        call("schedule", notice("e"));
        // A second row under the same id fails to insert.
        assertEquals(this.app.answer(", null"), call("schedule", notice("e")));
        // Exact alarms are denied from here: the query answers false and scheduling fails with
        // error 1000.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(this.app.answer(", false"), call("canScheduleExactAlarms", null));
        assertEquals(this.app.error(1000), call("schedule", notice("f")));
    }

    @Test
    public void exactAlarmPermissionIsRequestedAndBadgeEchoed() throws Exception {
        // The request opens the system settings screen for exact alarms, awaiting a result.
        call("requestExactAlarmPermission", null);
        final ShadowActivity activity = shadowOf(this.app.activity);
        final ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", started.intent.getAction());
        activity.receiveResult(started.intent, Activity.RESULT_OK, null);
        BridgeTestSupport.idle();
        // An OK result answers true, since the shadow still allows exact alarms.
        assertEquals(this.app.answer(", true"), this.app.webView.getLastEvaluatedJavascript());
        // With no badge set, the count reads 0; setBadge answers with the count it set.
        assertEquals(this.app.answer(", 0"), call("getBadge", null));
        assertEquals(this.app.answer(", 3"), call("setBadge", new JSONObject().put("badge", 3)));
    }
}

/*
 * Checks where LocalNotificationScheduler puts a monthly alarm whose day does not exist in the
 * next month. Each probe sets Robolectric's clock, schedules the same January 31 alarm again and
 * reads its trigger time from the shadow AlarmManager.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.SystemClock;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A monthly alarm set again in a month shorter than its day. The scheduler reads the clock, so its
 * package is instrumented here to read Robolectric's; the plain Application keeps this sandbox from
 * loading LevelDB's library a second time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "jp.co.gallarix.hybridapp.appbase.api.localnotification")
public class MonthlyAlarmTest {
    private static long at(final int month, final int day, final int hour) {
        final Calendar calendar = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so these times compare exactly with the
        // scheduler's.
        calendar.clear();
        // The month is Calendar's zero-based constant; the year is fixed and is not a leap year,
        // so February ends on the 28th.
        calendar.set(2026, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /** Where an alarm set on January 31 at 10:00, monthly, goes when it is set again at the given time (as a restart does). */
    private static long next(final long now) {
        // The instrumented scheduler reads this clock.
        SystemClock.setCurrentTimeMillis(now);
        final Application context = RuntimeEnvironment.getApplication();
        // Drops the previous probe's alarm so the peek below sees only the new one.
        LocalNotificationScheduler.cancelAlarm(context, "m");
        LocalNotificationScheduler.scheduleAlarm(context, "m", at(Calendar.JANUARY, 31, 10), LocalNotificationScheduler.RepeatInterval.MONTH);
        return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void theDayPastAShorterMonthsEndIsItsLastDay() {
        // One hour after January 31 10:00, the next run falls in February, which has no 31st, so
        // it lands on the 28th at 10:00. From February 15 that same time is still ahead.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Past this month's 31st: the next month is February.
        assertEquals(at(Calendar.FEBRUARY, 28, 10), next(at(Calendar.JANUARY, 31, 11)));
        // In February itself.
        assertEquals(at(Calendar.FEBRUARY, 28, 10), next(at(Calendar.FEBRUARY, 15, 12)));
    }
}

/*
 * Reads and deletes scheduled local notifications kept in a SQLite table keyed by alert id. The
 * helper creates the table on first open, and each method opens the database through it; queries
 * close their cursor by try-with-resources. getSchedule rebuilds a ScheduleInfo from seven
 * columns, so the projection order and the constructor's argument order must stay in step.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationScheduler.RepeatInterval;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationScheduler.ScheduleInfo;

/**
 * The scheduled local notifications: one row per alert id in the table Schedule of
 * api_local_notification.db.
 */
final class LocalNotificationDatabase {
    public final SQLiteOpenHelper helper;

    public LocalNotificationDatabase(final Context context) {
        this.helper = new Helper(context);
    }

    public String[] getAlertIds() {
        // No order is requested, so the ids come back in whatever order SQLite returns them.
        try (Cursor cursor = this.helper.getReadableDatabase().query("Schedule", new String[] {"alert_id"}, null, null, null, null, null)) {
            // The array is sized from the row count up front and filled in one pass; an empty
            // table gives an empty array.
            final String[] alertIds = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                alertIds[i] = cursor.getString(0);
            }
            return alertIds;
        }
    }

    /**
     * Returns null when no row has the alert id.
     */
    public ScheduleInfo getSchedule(final String alertId) {
        try (Cursor cursor = this.helper.getReadableDatabase().query("Schedule",
                new String[] {"alert_title", "alert_subtitle", "alert_body", "uri", "fire_date", "interval", "channel_id"},
                "alert_id = ?", new String[] {alertId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The uri column may be null, so it is parsed only when present.
            final String uri = cursor.getString(3);
            // Indexes 0 to 6 follow the projection above: title, subtitle, body, uri, fire date,
            // interval label, channel id.
            return new ScheduleInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    (uri != null) ? Uri.parse(uri) : null, cursor.getLong(4),
                    RepeatInterval.fromLabel(cursor.getString(5)), cursor.getString(6));
        }
    }

    /**
     * True when a row was deleted.
     */
    public boolean delete(final String alertId) {
        return this.helper.getWritableDatabase().delete("Schedule", "alert_id = ?", new String[] {alertId}) > 0;
    }

    static final class Helper extends SQLiteOpenHelper {
        Helper(final Context context) {
            // Version 1; the file is created on the first getReadableDatabase or
            // getWritableDatabase call, which runs onCreate.
            super(context, "api_local_notification.db", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // alert_id as primary key holds one row per id; body, fire_date and interval may not
            // be null.
            db.execSQL("CREATE TABLE Schedule (alert_id TEXT PRIMARY KEY, alert_title TEXT, alert_subtitle TEXT,"
                    + " alert_body TEXT NOT NULL, alert_action TEXT, uri TEXT, fire_date INTEGER NOT NULL,"
                    + " badge INTEGER, interval TEXT NOT NULL, channel_id TEXT, created INTEGER, updated INTEGER)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }
}

/*
 * Serves the local-notification bridge calls through two invoke overloads, one without arguments
 * and one with a JSON object; the action fixed at construction picks the branch. Scheduling
 * validates the fields, inserts one row into the Schedule table, and only after a successful
 * insert arms an exact alarm through LocalNotificationScheduler. Cancelling one alert removes its
 * alarm first and then its row. Clearing all cancels every stored alarm before deleting the
 * database file, because the alert ids are read from that file. Results go back through
 * callJavaScript or reportError with the caller's callbackId.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.ResultValue;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.BridgeTask;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationScheduler.RepeatInterval;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNotificationCommand implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod
{
	/**
	 * Selects the branch. The no-argument overload handles 0, 3 and 4, with others answering 0.
	 * The JSON overload handles 1 and 2, with others echoing the badge.
	 */
	public final int action;
	public final LocalNotification notification;

	public LocalNotificationCommand(LocalNotification notification, int action) {
		this.action = action;
		this.notification = notification;
	}

	@Override
	public void invoke(final String callbackId)
	{
		final LocalNotification local = this.notification;
		switch (this.action) {
			default: {
				local.callJavaScript(callbackId, 0);
				break;
			}
			case 3: {
				Context context = local.context;
				// Without an AlarmManager, nothing is cleared, but the call still answers success.
				if (context.getSystemService(Context.ALARM_SERVICE) instanceof AlarmManager) {
					LocalNotificationDatabase db = new LocalNotificationDatabase(context);
					String[] alertIds = db.getAlertIds();
					if (alertIds != null) {
						for (String alertId : alertIds) {
							LocalNotificationScheduler.cancelAlarm(context, alertId);
						}
					}
					// Deleted only after the loop, because the alarm ids to cancel come from this
					// database.
					File file = context.getDatabasePath("api_local_notification.db");
					if (file != null) {
						SQLiteDatabase.deleteDatabase(file);
					}
				}
				local.callJavaScript(callbackId);
				break;
			}
			case 4: {
				boolean canSchedule;
				// Below Android 12, exact alarms need no permission, so true is answered.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					AlarmManager alarmManager = local.alarmManager;
					canSchedule = alarmManager != null && alarmManager.canScheduleExactAlarms();
				} else {
					canSchedule = true;
				}

				local.callJavaScript(callbackId, canSchedule);
				break;
			}
			case 0: {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// Opens the system screen where the user grants exact alarms for this package.
					Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
					intent.setData(Uri.parse("package:" + local.context.getPackageName()));
                    ApiExecutor.ActivityResultCallback activityResultCallback = new ApiExecutor.ActivityResultCallback(){

						@Override
						public final void onResult(Intent intent)
						{
							// Answers true when the settings screen returns a result and false
							// when it is cancelled. The permission itself is not checked again
							// here.
							local.callJavaScript(callbackId, true);
						}

						@Override
						public final void onCancel()
						{
							local.callJavaScript(callbackId, false);
						}

						@Override
						public final void onComplete()
						{
						}
					};
					local.runOnUiThread(new BridgeTask(local, intent, activityResultCallback, 1));
					break;
				}
				local.callJavaScript(callbackId, true);
				break;
			}
		}
	}

	@Override
	public void invoke(final String callbackId, JSONObject args) {
		final LocalNotification local = this.notification;
		switch (this.action) {
			default: {
				Integer badge;
				try {
					// Returns the "badge" value, or 0 when it is absent.
					badge = JSONUtilities.optInt(args, "badge", 0).get();
				}
				catch (JSONException e) {
					local.reportError(1, callbackId);
					return;
				}
				local.callJavaScript(callbackId, badge);
				break;
			}
			case 2: {
				String alertId;
				try {
					alertId = JSONUtilities.optString("alertId", args).get();
				}
				catch (JSONException | NoSuchElementException e) {
					local.reportError(1, callbackId);
					return;
				}
				Context context = local.context;
				// The alarm is cancelled even when no row exists. The call fails with error 1 only
				// when delete reports false.
				LocalNotificationScheduler.cancelAlarm(context, alertId);
				if (new LocalNotificationDatabase(context).delete(alertId)) {
					local.callJavaScript(callbackId);
					break;
				}
				local.reportError(1, callbackId);
				break;
			}
			case 1: {
				String alertAction;
				long fireDate;
				long currentTimeMillis = System.currentTimeMillis();
				Integer badge;
				String alertId;
				String alertTitle;
				String intervalString;
				String alertSubtitle;
				String uriString;
				String alertBody;
				String channelId;
				try {
					// A random UUID without hyphens, lowercased: 32 hex characters.
					String newUUID = UUID.randomUUID().toString().replace("-", "").toLowerCase();
					// alertIdの指定がなければ生成したUUIDを使う
					alertId = (args.has("alertId") ? JSONUtilities.getString("alertId", args) : ResultValue.of(newUUID)).get();
					alertTitle = JSONUtilities.optString("alertTitle", args).orNull();
					alertSubtitle = JSONUtilities.optString("alertSubTitle", args).orNull();
					// alertBody and channelId are read with get() rather than orNull(), so a
					// failure reading them is caught below as error 1.
					alertBody = JSONUtilities.optString("alertBody", args).get();
					alertAction = JSONUtilities.optString("alertAction", args).orNull();
					uriString = JSONUtilities.optString("uri", args).orNull();
					// The default is currentTimeMillis, captured before parsing, so an omitted
					// fireDate equals it and passes the past-date check below.
					fireDate = JSONUtilities.optLong(args, "fireDate", currentTimeMillis).get().longValue();
					badge = JSONUtilities.optInt(args, "badge", 0).get();
					intervalString = JSONUtilities.optString("repeatInterval", args).orNull();
					channelId = JSONUtilities.optString("channelId", args).get();
				}
				catch (JSONException e) {
					local.reportError(1, callbackId);
					return;
				}
				catch (NoSuchElementException e) {
					local.reportError(1, callbackId);
					return;
				}
				// For example, a fireDate one second before currentTimeMillis is rejected with
				// error 1.
				if (fireDate < currentTimeMillis) {
					local.reportError(1, callbackId);
					return;
				}
                RepeatInterval repeatInterval;
				if (intervalString == null) {
					repeatInterval = RepeatInterval.NONE;
				} else {
                    // Accepts only the five lowercase names. Any other string gives error 1. An
                    // absent value means no repeat.
                    switch (intervalString) {
                        case "month": {
                            repeatInterval = RepeatInterval.MONTH;
                            break;
                        } case "week": {
                            repeatInterval = RepeatInterval.WEEK;
                            break;
                        } case "day": {
                            repeatInterval = RepeatInterval.DAY;
                            break;
                        } case "hour": {
                            repeatInterval = RepeatInterval.HOUR;
                            break;
                        } case "minute": {
                            repeatInterval = RepeatInterval.MINUTE;
                            break;
                        } default: {
                            local.reportError(1, callbackId);
                            return;
                        }
                    }
				}

				// Android 12以上の場合にのみExactAlarm許可状態を確認する
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					AlarmManager alarmManager = local.alarmManager;
					// Checked before anything is written, so a refusal leaves neither a row nor an
					// alarm.
					if (alarmManager == null || !alarmManager.canScheduleExactAlarms()) {
						local.reportError(1000, callbackId);
						return;
					}
				}
				Context context = local.context;
				Uri uri = uriString != null ? Uri.parse(uriString) : null;
				LocalNotificationDatabase db = new LocalNotificationDatabase(context);
				long updated = System.currentTimeMillis();
				ContentValues values = new ContentValues();
				values.put("alert_id", alertId);
				if (alertTitle != null) {
					values.put("alert_title", alertTitle);
				}
				if (alertSubtitle != null) {
					values.put("alert_subtitle", alertSubtitle);
				}
				values.put("alert_body", alertBody);
				if (alertAction != null) {
					values.put("alert_action", alertAction);
				}
				if (uri != null) {
					values.put("uri", uri.toString());
				}
				values.put("fire_date", fireDate);
				values.put("badge", badge);
				// Stores the enum's label rather than the caller's string.
				values.put("interval", repeatInterval.label);
				values.put("channel_id", channelId);
				values.put("created", updated);
				values.put("updated", updated);
				SQLiteDatabase writableDatabase = db.helper.getWritableDatabase();
				writableDatabase.beginTransaction();
				// rowId stays -1 if insert throws. SQLiteDatabase.insert also returns -1 on
				// failure, so both cases skip the alarm.
				long rowId = -1L;
				try {
					rowId = writableDatabase.insert("Schedule", null, values);
					writableDatabase.setTransactionSuccessful();
				}
				catch (SQLiteException e) {
				}
				finally {
					writableDatabase.endTransaction();
				}
				// The alarm is armed only for a stored row, so the receiver can find the schedule
				// when it fires.
				if (0L < rowId) {
					LocalNotificationScheduler.scheduleAlarm(context, alertId, fireDate, repeatInterval);
				}
				if (0L < rowId) {
					local.callJavaScript(callbackId, alertId);
				} else {
					// A failed insert is answered with null rather than through reportError.
					local.callJavaScript(callbackId, (Object) null);
				}
			}
		}
	}
}

/*
 * Receives FCM callbacks for the SDK. An incoming message is handled only when its "from" matches
 * the SDK's sender id and push notifications are enabled on the manager. Its message, placeId and
 * num fields are copied into a Bundle. When the app is in the background, a system notification is
 * shown with the app name as its title. Otherwise AINotificationService is started to show the
 * detail. A new token is stored; the remaining callbacks only log.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * メッセージをアプリがバックグラウンドで受信した場合、このサービスは
 * サーバーから受け取った message を通知バーに表示します。<br/>
 * フォアグラウンドで受信した場合は {@link AINotificationService} に詳細の表示を依頼します。<br/>
 */
public class AIFirebaseMessagingService extends FirebaseMessagingService {
	// life cycle
	@Override
	public void onDeletedMessages() {
		AILog.d("invoke");
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		AILog.d("invoke");
		AILog.d("remoteMessage = " + remoteMessage);

		// check 'from'
		String senderId = AIFCMHelper.getSenderId();
		String from = remoteMessage.bundle.getString("from");
		AILog.d("fcmSenderId = " + senderId);
		AILog.d("from = " + from);

		// Messages are rejected when either id is empty or the two differ. The warning uses offset
		// -1, so AILog.w prints it without the caller meta prefix.
		if (AIUtils.isEmpty(senderId) || AIUtils.isEmpty(from) || senderId.equals(from) == false) {
			AILog.d("FCM Sender ID is not match");
			if (AIBeaconManager.sharedInstance().isDebugEnabled) {
				AILog.w("[DEBUG] FCM Sender ID is not match.", -1);
			}
			return;
		}

		Map<String, String> data = remoteMessage.getData();
		AILog.d("data = " + data);

		AILog.d("restore AIBeaconManager");
		// restore runs before sharedInstance is read, so the push flag and icon id used below come
		// from the restored manager.
		AIBeaconManager.restore(AIBeaconApplication.applicationContext);
		AIBeaconManager manager = AIBeaconManager.sharedInstance();
		AILog.d("AIBeaconManager.sharedInstance = " + manager);

		if (manager.isPushNotificationEnabled == false) {
			AILog.d("push notification is disabled");
			return;
		}

		// get parameters from data
		Bundle options = new Bundle();
		// Missing keys fall back to the defaults passed here: empty text for message and placeId,
		// and 0 for num.
		String message = AIUtils.getStringFromMap(data, "message", "");
		AIUtils.putToBundle(options, "message", message);
		String placeId = AIUtils.getStringFromMap(data, "placeId", "");
		AIUtils.putToBundle(options, "placeId", placeId);
		int num = AIUtils.getIntFromMap(data, "num", 0);
		AIUtils.putToBundle(options, "num", num);

		// get notification parameter from application info
		String appName = AIUtils.getAppName(this, "AIBeacon");
		AILog.d("appName = " + appName);

		// choose which notification will be displayed depends on app status
		AIBeaconApplication.AppStatus appStatus = AIBeaconApplication.getAppStatus();
		AILog.d("appStatus = " + appStatus);

		if (appStatus == AIBeaconApplication.AppStatus.BACKGROUND) {
			AILog.d("is background");
			// OS の通知バーに通知を表示します。ここではアプリがバックグランドの時の処理です。
			AIUtils.putToBundle(options, "title", appName);
			AIUtils.putToBundle(options, "smallIconId", manager.notificationSmallIconId);
			AILog.d("options = " + options);

			AIBeaconManager.showNotificationBar(this, options);
		} else {
			AILog.d("is foreground");

			// Only placeId and num are forwarded to the detail service; the message text is not.
			Bundle extras = new Bundle();
			AIUtils.putToBundle(extras, "placeId", placeId);
			AIUtils.putToBundle(extras, "num", num);

			AILog.d("extras = " + extras);

			Intent notificationIntent = new Intent(this, AINotificationService.class);
			notificationIntent.setAction(AINotificationService.ACTION_SHOW_DETAIL);
			notificationIntent.putExtras(extras);

			AILog.d("notificationIntent = " + notificationIntent);

			startService(notificationIntent);
		}
	}

	@Override
	public void onMessageSent(String msgId) {
		AILog.d("invoke");
		AILog.d("msgId = " + msgId);
	}

	@Override
	public void onNewToken(String token) {
		AILog.d("invoke");
		AILog.d("token = " + token);
		AIUtils.storeFcmRegistrationToken(token);
	}

	@Override
	public void onSendError(String msgId, Exception exception) {
		AILog.d("invoke");
		AILog.d("msgId = " + msgId);
		AILog.d("exception = " + exception);
	}
}

/*
 * Handles notification API calls through a Notification object. The no-argument call either opens
 * the system notification settings for the app or reports a numeric authorization status, chosen
 * by mode. The call with arguments checks whether notifications are allowed and asks for the
 * runtime permission when that is still possible. On Android 13 and later the answer comes from
 * the plugin's required permissions, while earlier versions ask NotificationManagerCompat whether
 * notifications are enabled. Results and errors go back through the Notification's callback and
 * error-report methods, keyed by the callback id.
 */
package app.notification;

import common.ResultCallbackWrapper;

import shared.PermissionRequest;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.lang.ref.Reference;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

import org.json.JSONObject;

public final class NotificationPermissionMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final Notification notification;
    public final int mode;

    public NotificationPermissionMethod(Notification notification, int mode) {
        this.mode = mode;
        this.notification = notification;
    }

    // Mode 0 opens the app's notification settings; any other mode reports the authorization status.
    @Override
    public final void invoke(String callbackId) {
        Notification notification = this.notification;
        switch (this.mode) {
            case 0:
                Context context = notification.context;
                // The context is cast to Activity to start the settings screen, so it has to be an
                // Activity.
                Activity activity = (Activity) context;
                Context applicationContext = context.getApplicationContext();
                String packageName = applicationContext.getPackageName();
                Intent intent = new Intent();
                // Android 8.0 and later open the app notification settings screen named by a
                // package extra; older versions open the app details screen through a package URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
                } else {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + packageName));
                }
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", applicationContext.getApplicationInfo().uid);
                try {
                    activity.startActivity(intent);
                    notification.callJavaScript(callbackId);
                    return;
                } catch (ActivityNotFoundException e) {
                    // When no screen handles the intent, the callback receives null instead of the
                    // plain success call.
                    notification.invokeCallback(callbackId, null);
                    return;
                }
            default:
                // Status stays 2 when the permissions are granted or notifications are enabled. It
                // becomes 1 when they are denied but a rationale should be shown, or before
                // Android 13 when notifications are disabled, and 0 when they are denied with no
                // rationale.
                int status = 2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    INotificationPlugin plugin = notification.notificationPlugin;
                    if (plugin == null) {
                        // Without a plugin there is no permission list to check, so error 5 is
                        // reported.
                        notification.reportError(5, callbackId);
                        return;
                    }
                    String[] permissions = plugin.getRequiredPermissions();
                    if (!notification.checkPermissions(permissions)) {
                        if (!notification.shouldShowRationale(permissions)) {
                            status = 0;
                        } else {
                            status = 1;
                        }
                    }
                } else if (!NotificationManagerCompat.from(notification.context).areNotificationsEnabled()) {
                    status = 1;
                }
                HashMap result = new HashMap();
                result.put("authorizationStatus", Integer.valueOf(status));
                notification.callJavaScript(callbackId, result);
                return;
        }
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        String[] permissions;
        boolean areNotificationsEnabled;
        Notification notification = this.notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            INotificationPlugin plugin = notification.notificationPlugin;
            if (plugin == null) {
                notification.reportError(5, callbackId);
                return;
            }
            permissions = plugin.getRequiredPermissions();
            areNotificationsEnabled = notification.checkPermissions(permissions);
            // The permission dialog is requested only when the permissions are not granted and no
            // rationale is due; a denied state that needs a rationale falls through to error 1000
            // below.
            if (!areNotificationsEnabled && !notification.shouldShowRationale(permissions)) {
                PermissionRequest permissionRequest = new PermissionRequest(notification, permissions, callbackId, 3);
                Reference reference = notification.bridgeRef;
                // If the bridge reference is missing or cleared, the method returns without any
                // callback.
                if (reference == null) {
                    return;
                }
                ApiBridge apiBridge = (ApiBridge) reference.get();
                if (apiBridge == null) {
                    return;
                }
                // The PermissionRequest keeps the callback id so the permission result can be
                // answered later.
                apiBridge.requestPermissions(permissions, new ResultCallbackWrapper(24, permissionRequest));
                return;
            }
        } else {
            areNotificationsEnabled = NotificationManagerCompat.from(notification.context).areNotificationsEnabled();
        }
        if (areNotificationsEnabled) {
            notification.callJavaScript(callbackId);
        } else {
            notification.reportError(1000, callbackId);
        }
    }
}

/*
 * Builds the page's notification-permission API: at construction it picks a notification plugin
 * from PluginManager and registers three methods backed by NotificationPermissionMethod instances
 * that receive this executor and an action number.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;

import android.content.Context;

import app.notification.NotificationPermissionMethod;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

/**
 * The notification permission of the app: its settings screen, its status and its request. The
 * permissions come from the first registered plugin that shows notifications, or null without one.
 */
public final class Notification extends ApiExecutor {
    public final INotificationPlugin notificationPlugin;

    public Notification(final Context context) {
        super(context);
        INotificationPlugin notificationPlugin = null;
        // Plugins are walked in registration order, so the first INotificationPlugin registered
        // wins and later ones are ignored.
        for (final IPluginBase plugin : PluginManager.getInstance().getPlugins()) {
            if (plugin instanceof INotificationPlugin) {
                notificationPlugin = (INotificationPlugin) plugin;
                break;
            }
        }
        this.notificationPlugin = notificationPlugin;
        registerNoArgMethod("openSettings", new NotificationPermissionMethod(this, 0));
        // getAuthorizationStatus and requestPermission share action 1; one is registered without
        // an argument, the other with an object argument.
        registerNoArgMethod("getAuthorizationStatus", new NotificationPermissionMethod(this, 1));
        registerObjectArgsMethod("requestPermission", new NotificationPermissionMethod(this, 1));
    }
}

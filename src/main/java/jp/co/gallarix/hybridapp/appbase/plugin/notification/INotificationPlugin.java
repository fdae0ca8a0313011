/*
 * Lets code ask a plugin, found by type, which permissions its notifications need.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.notification;

/**
 * A plugin that shows notifications. It names the permissions it needs to show them.
 */
public interface INotificationPlugin {
    String[] getRequiredPermissions();
}

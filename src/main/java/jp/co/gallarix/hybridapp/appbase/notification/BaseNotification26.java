/*
 * Builds notification channels and groups from the app's contents configuration on API 26 and
 * later, and reconciles the channels already on the device with that configuration. createBuilder
 * reads the channel name, description, group and importance for a tag. It registers the group and
 * the channel with NotificationManager, then returns a builder on that channel. cleanUpChannels
 * walks the existing channels and groups, re-submitting those still configured and deleting the
 * rest. Both methods read the configuration again through ContentsManager on each call.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import compat.NotificationChannelFactory;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

class BaseNotification26 extends BaseNotification {
    @Override
    public final NotificationCompat.Builder createBuilder(Context context, String tag) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }

        ContentsConfig config = ContentsManager.getInstance().getContentsConfig(context);
        String channelName = (config == null ? null : config.getChannelName(tag));
        String channelDescription = (config == null ? null : config.getChannelDescription(tag));
        String channelGroupId = (config == null ? null : config.getChannelGroupId(tag));
        // IMPORTANCE_DEFAULT is kept for ordinal 4 and for any ordinal not listed in the switch.
        // For example, ordinal 5 or 6 gives IMPORTANCE_HIGH, and ordinal 2 gives IMPORTANCE_MIN.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        if (config != null) {
            // Importance levels are matched by their declaration order
            switch (config.getChannelImportance(tag).ordinal()) {
                case 0:
                    importance = NotificationManager.IMPORTANCE_UNSPECIFIED;
                    break;

                case 1:
                    importance = NotificationManager.IMPORTANCE_NONE;
                    break;

                case 2:
                    importance = NotificationManager.IMPORTANCE_MIN;
                    break;

                case 3:
                    importance = NotificationManager.IMPORTANCE_LOW;
                    break;

                case 5:
                case 6:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    break;
            }
        }

        // Without a configured name no channel is registered and null is returned, so an
        // unconfigured tag can never produce a builder.
        if (channelName != null) {
            NotificationChannel channel = NotificationChannelFactory.createChannel(importance, tag, channelName);
            if (channelDescription != null) {
                channel.setDescription(channelDescription);
            }
            // The group is created before the channel is submitted with that group id. Its name
            // and description come from the group entries keyed by the group id.
            if (channelGroupId != null) {
                String channelGroupName = config.getChannelGroupName(channelGroupId);
                NotificationChannelGroup channelGroup = NotificationChannelFactory.createChannelGroup(channelGroupId, channelGroupName);
                String channelGroupDescription = config.getChannelGroupDescription(channelGroupId);
                if (channelGroupDescription != null) {
                    setGroupDescription(channelGroup, channelGroupDescription);
                }
                manager.createNotificationChannelGroup(channelGroup);
                channel.setGroup(channelGroupId);
            }

            // Re-submitting an existing channel id lets Android update only limited fields such as
            // name and description. The importance chosen above does not override a channel that
            // already exists on the device.
            try {
                manager.createNotificationChannel(channel);
            }
            catch (Exception unused) {
                // Any failure from the platform call is swallowed and reaches the caller only as a
                // null builder.
                return null;
            }

            return new NotificationCompat.Builder(context, channel.getId());
        }

        return null;
    }

    @Override
    public final void cleanUpChannels(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // A null config means no ids are kept, so every channel and every group is deleted.
        ContentsConfig config = ContentsManager.getInstance().getContentsConfig(context);

        for (NotificationChannel channel : manager.getNotificationChannels()) {
            String id = channel.getId();
            if (config != null && config.channels.containsKey(id)) {
                // Kept channels get their configured name and description and are re-submitted,
                // which updates them in place under the same id.
                channel.setName(config.getChannelName(id));
                channel.setDescription(config.getChannelDescription(id));
                manager.createNotificationChannel(channel);
            }
            else {
                manager.deleteNotificationChannel(id);
            }
        }

        // Groups are handled after channels. A kept group is re-submitted with its configured
        // description. An unconfigured group has its member channels deleted before the group
        // itself.
        for (NotificationChannelGroup group : manager.getNotificationChannelGroups()) {
            String id = group.getId();
            if (config != null && config.channelGroups.containsKey(id)) {
                setGroupDescription(group, config.getChannelGroupDescription(id));
                manager.createNotificationChannelGroup(group);
            }
            else {
                for (NotificationChannel channel : group.getChannels()) {
                    manager.deleteNotificationChannel(channel.getId());
                }

                manager.deleteNotificationChannelGroup(id);
            }
        }
    }

    /**
     * Has no effect in this class, but being public and non-final it can be overridden. Both
     * methods above route group descriptions through it.
     */
    public void setGroupDescription(NotificationChannelGroup group, String description) {
    }

    public BaseNotification26() {
    }
}

package jp.co.gallarix.hybridapp.appbase.notification;

import compat.NotificationChannelFactory;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

/**
 * The tag passed to createBuilder is used as the channel id, and its settings are looked up in the
 * contents config.
 */
class BaseNotification26 extends BaseNotification {
    @Override
    public final NotificationCompat.Builder createBuilder(Context context, String tag) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }

        // With no config, the name stays null and createBuilder returns null without creating a
        // channel.
        ContentsConfig instance = ContentsManager.getInstance().getContentsConfig(context);
        String channelName = (instance == null ? null : instance.getChannelName(tag));
        String channelDescription = (instance == null ? null : instance.getChannelDescription(tag));
        String channelGroupId = (instance == null ? null : instance.getChannelGroupId(tag));
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        if (instance != null) {
            // Importance levels are matched by their declaration order
            switch (instance.getChannelImportance(tag).ordinal()) {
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

        // A channel is only created when the config names it. An unnamed tag gives a null builder.
        if (channelName != null) {
            NotificationChannel channel = NotificationChannelFactory.createChannel(importance, tag, channelName);
            if (channelDescription != null) {
                channel.setDescription(channelDescription);
            }
            // The group is registered before the channel that refers to it is created.
            if (channelGroupId != null) {
                String channelGroupName = instance.getChannelGroupName(channelGroupId);
                NotificationChannelGroup channelGroup = NotificationChannelFactory.createChannelGroup(channelGroupId, channelGroupName);
                String channelGroupDescription = instance.getChannelGroupDescription(channelGroupId);
                if (channelGroupDescription != null) {
                    setGroupDescription(channelGroup, channelGroupDescription);
                }
                manager.createNotificationChannelGroup(channelGroup);
                channel.setGroup(channelGroupId);
            }

            // Any failure while creating the channel gives a null builder rather than an
            // exception.
            try {
                manager.createNotificationChannel(channel);
            }
            catch (Exception unused) {
                return null;
            }

            return new NotificationCompat.Builder(context, channel.getId());
        }

        return null;
    }

    /**
     * Any channel or group whose id is not a key in the config is deleted. With no config, every
     * channel and group goes.
     */
    @Override
    public final void cleanUpChannels(Context context) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        ContentsConfig instance = ContentsManager.getInstance().getContentsConfig(context);

        // Channels are handled first, then groups.
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            String id = channel.getId();
            if (instance != null && instance.channels.containsKey(id)) {
                channel.setName(instance.getChannelName(id));
                channel.setDescription(instance.getChannelDescription(id));
                manager.createNotificationChannel(channel);
            }
            else {
                manager.deleteNotificationChannel(id);
            }
        }

        for (NotificationChannelGroup group : manager.getNotificationChannelGroups()) {
            String id = group.getId();
            if (instance != null && instance.channelGroups.containsKey(id)) {
                setGroupDescription(group, instance.getChannelGroupDescription(id));
                manager.createNotificationChannelGroup(group);
            }
            else {
                // Channels of an unknown group are deleted before the group itself. Some may
                // already have been removed by the loop above.
                for (NotificationChannel channel : group.getChannels()) {
                    manager.deleteNotificationChannel(channel.getId());
                }

                manager.deleteNotificationChannelGroup(id);
            }
        }
    }

    public void setGroupDescription(NotificationChannelGroup group, String description) {
    }

    public BaseNotification26() {
    }
}

/*
 * Shows and cancels ongoing notifications for active stays. showStayNotification checks
 * shouldNotify, registers the channel and channel group that match the NotificationType, builds
 * the notification with ActiveStayNotificationBuilder and posts it under the item's stayID. A
 * later post for the same stay therefore replaces it, and cancelStayNotification removes it. The
 * manager used for posting and for channel setup is cached in a static field on first use, while
 * the two cancel methods look it up afresh each time.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import com.obratra.android.R;
import com.obratra.android.objects.ActiveItem;

/**
 * Declared abstract although every member is static, so the class is used through static calls
 * rather than instances.
 */
public abstract class StayNotifier {
    /**
     * Chooses the strings createChannel uses; NotificationReminder gets its own channel but shares
     * the parking group.
     */
    public enum NotificationType
    {
        NotificationCashlessParking,
        NotificationReminder,
        NotificationDigitalPermit
    }

    /**
     * Only permit channels go in the permit group; every other type lands in the parking group.
     */
    public enum NotificationGroup
    {
        NotificationGroupCashlessParking,
        NotificationGroupDigitalPermit
    }

    /**
     * Filled on the first getNotificationManager call; because it is static, it outlives the
     * Context it came from and is shared by all callers.
     */
    private static NotificationManager notificationManager;

    public static void showStayNotification(Context context, NotificationType notificationType, ActiveItem activeItem) {
        // Returns before any channel is created when the item should not notify; activeItem must
        // not be null, or this line throws.
        if(!activeItem.shouldNotify()) return;

        // Channel setup runs on every post, so the channel exists before notify is called, even on
        // first use.
        NotificationChannel channel = createChannel(context, notificationType);

        Notification notification =
                new ActiveStayNotificationBuilder(context, activeItem, channel.getId()).build();
        // stayID is the notification id, so posting the same stay again updates its existing
        // notification instead of adding a second one.
        getNotificationManager(context).notify(activeItem.stayID, notification);
    }

    public static void cancelAllNotifications(Context context)
    {
        // A null context is ignored; cancelAll removes every notification this app has posted, not
        // only stay notifications.
        if(context != null) {
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
                notificationManager.cancelAll();
        }
    }

    private static NotificationChannel createChannel(Context context, NotificationType notificationType)
    {
        String name;
        String descriptionText;
        String notificationId;
        NotificationChannel channel;
        // Starts as the parking group; only the permit case changes it.
        NotificationGroup notificationGroupId = NotificationGroup.NotificationGroupCashlessParking;
        switch (notificationType)
        {
            case NotificationDigitalPermit:
                name = context.getString(R.string.notification_channel_permit_name);
                descriptionText = context.getString(R.string.notification_channel_permit_description);
                notificationId = context.getString(R.string.notification_channel_permit_id);
                notificationGroupId = NotificationGroup.NotificationGroupDigitalPermit;
                break;

            case NotificationReminder:
                name = context.getString(R.string.notification_channel_reminder_name);
                descriptionText = context.getString(R.string.notification_channel_reminder_description);
                notificationId = context.getString(R.string.notification_channel_reminder_id);
                break;

            // Parking and any other type share these strings, so name, description and id are
            // always assigned before use.
            case NotificationCashlessParking:
            default:
                name = context.getString(R.string.notification_channel_parking_name);
                descriptionText = context.getString(R.string.notification_channel_parking_description);
                notificationId = context.getString(R.string.notification_channel_parking_id);
                break;
        }

        // The group is registered before the channel is linked to it by id below.
        NotificationChannelGroup channelGroup = createChannelGroup(context, notificationGroupId);

        // Low importance shows the notification without sound or a heads-up popup.
        int importance = NotificationManager.IMPORTANCE_LOW;

        // The channel id comes from a string resource, so each type maps to one fixed id and
        // registering again on later posts targets the same channel.
        channel = new NotificationChannel(notificationId, name, importance);
        channel.setDescription(descriptionText);
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setGroup(channelGroup.getId());
        // A null sound and null attributes make the channel silent; any exception here is
        // swallowed and setup continues.
        try {
            channel.setSound(null, null);
        } catch (Exception e)
        {
            e.getMessage();
        }
// Register the channel with the system.
        NotificationManager notificationManager = getNotificationManager(context);
        // Registration is skipped when no manager is available, but the channel object is still
        // returned so that its id can be used.
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
        return channel;

    }

    /**
     * Maps the permit group to the permit strings and every other group to the parking strings,
     * then registers the group with the cached manager.
     */
    private static NotificationChannelGroup createChannelGroup(Context context, NotificationGroup notificationGroupId) {
        String groupId, groupName;
        if(notificationGroupId == NotificationGroup.NotificationGroupDigitalPermit)
        {
            groupId = context.getString(R.string.notification_group_permit_id);
            groupName = context.getString(R.string.notification_group_permit_name);
        } else
        {
            groupId = context.getString(R.string.notification_group_parking_id);
            groupName = context.getString(R.string.notification_group_parking_name);
        }

        NotificationChannelGroup channelGroup = new NotificationChannelGroup(groupId, groupName);
        getNotificationManager(context).createNotificationChannelGroup(channelGroup);

        return channelGroup;
    }

    /**
     * Fetched lazily through the class-based getSystemService; later calls return the cached
     * instance whatever context they pass.
     */
    public static NotificationManager getNotificationManager(Context context) {
        if(notificationManager == null) {
            notificationManager = context.getSystemService(NotificationManager.class);
        }
        return notificationManager;
    }

    public static void cancelStayNotification(Context context, ActiveItem activeItem) {
        // Does nothing when either argument is null; otherwise it cancels only the notification
        // posted under that stay's stayID.
        if(context != null && activeItem != null) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancel(activeItem.stayID);
        }
    }

}

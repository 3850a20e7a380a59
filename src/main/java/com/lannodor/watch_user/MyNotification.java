/*
 * Posts a high-importance notification with the given title and text on the app's channel, and can
 * cancel all of the app's notifications.
 */
package com.lannodor.watch_user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class MyNotification {
    private final Context mContext;

    public MyNotification(Context context) {
        mContext = context;
    }

    public void SendNotification(String title, String message) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = mContext.getString(R.string.notifications_channel_id);
        // The channel is created on each send; creating one with an existing id does not add a
        // second channel.
        NotificationChannel channel = new NotificationChannel(channelId,
                mContext.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(mContext.getString(R.string.channel_description));
        notificationManager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(mContext, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setAutoCancel(true)
                .build();
        // The current time in milliseconds, cut to an int, is the id, so notifications posted at
        // different times usually get different ids and don't replace each other.
        notificationManager.notify((int) System.currentTimeMillis(), notification);
    }

    /**
     * Cancels every notification this app has posted, not only those from SendNotification.
     */
    public static void ClearNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}

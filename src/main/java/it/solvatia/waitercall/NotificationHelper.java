/*
 * Shows a notification for each incoming message and registers the notification channel it posts
 * to. On Android 8.0 and later createNotificationChannel must run before
 * generateMessageNotification, since both use CHANNEL_ID and a notification aimed at a missing
 * channel is not shown there. Both methods turn the stored vibration setting into the same
 * pattern. Tapping the notification opens MessageQueueManagerActivity over its declared parent
 * activities.
 */
package it.solvatia.waitercall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.waitercall.activities.MessageQueueManagerActivity;

public class NotificationHelper {

    private static final String CHANNEL_ID = "wtcNotChann";

    public static void generateMessageNotification(Context context, MessageRequest newMessage) {

        Intent dataShareIntent = new Intent(context, MessageQueueManagerActivity.class);

        // The setting is multiplied by 1000, so it is taken as seconds: a value of 2 gives the
        // pattern {0, 2000}, meaning no wait, then 2000 ms of vibration.
        long vibrationDuration = ApplicationHelper.getVibrationParameter(context) * 1000L;
        long[] vibrationPattern = {0, vibrationDuration};

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_messages)
                .setContentTitle(context.getString(R.string.app_name) + ": " + context.getString(R.string
                        .message_received_notification))
                .setContentText(newMessage.getUserName() + ": " + newMessage.getContent())
                .setDefaults(Notification.DEFAULT_ALL)
                .setVibrate(vibrationPattern)
                .setChannelId(CHANNEL_ID)
                .setAutoCancel(true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the parents declared for that activity in the manifest, so Back from it returns
        // through them.
        stackBuilder.addParentStack(MessageQueueManagerActivity.class);
        stackBuilder.addNextIntent(dataShareIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating it in place
        // on each message instead of making new ones.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);

        // The fixed id 366 makes every new message replace the notification still shown, so only
        // the latest message is visible.
        notificationManager.notify(366, notificationBuilder.build());
    }


    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The pattern is read when the channel is built, so a later change to the vibration
            // setting does not reach a channel already registered under this id.
            long vibrationDuration = ApplicationHelper.getVibrationParameter(context) * 1000L;
            long[] vibrationPattern = {0, vibrationDuration};

            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setVibrationPattern(vibrationPattern);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}

/*
 * Posts a message notification on the watch. It first buzzes the vibrator once, for a length taken
 * from the stored setting. It then builds a notification titled with the app name, showing the
 * sender and the content, and tapping it opens WearMainActivity through a task stack. Every post
 * uses the same notification id, so a new message replaces the previous notification instead of
 * adding another.
 */
package it.solvatia.wearable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import it.solvatia.R;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.wearable.activities.WearMainActivity;

public class NotificationHelper
        {

            /**
             * WearMainActivity calls this on its UI thread for RECEIVED messages only. The
             * message's user name and content are read without checks, so a null messageRequest
             * fails here.
             */
            public static void generateMessageNotification(Context context, MessageRequest messageRequest)
            {
                // The activity the tapped notification opens; it goes into the task stack built
                // below.
                Intent intentNotification = new Intent(context, WearMainActivity.class);

                //generate the vibration pattern
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // The stored parameter is in seconds, as on the phone. A value of 3 gives {0, 3000}:
                // no delay, then 3000 ms on.
                long[] pattern = {0, ApplicationHelper.getVibrationParameter(context) * 1000L};

                // vibrate once
                if (vibrator!=null) {
                    // Repeat index -1 plays the pattern once.
                    vibrator.vibrate(pattern, -1);
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_messages)
                        .setContentTitle(context.getString(R.string.app_name) + ": " + context.getString(R.string.message_received_notification))
                        .setContentText(messageRequest.getUserName() + ": " + messageRequest.getContent())
                        .setDefaults(Notification.DEFAULT_ALL) //use the default sound, vibration and lights
                        .setAutoCancel(true);
                //build the back entering
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // The stack holds only WearMainActivity, with no parent screens added beneath it.
                stackBuilder.addNextIntent(intentNotification);
                // Request code 0 with FLAG_UPDATE_CURRENT gives every call the same PendingIntent,
                // updated in place rather than created anew.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                // Together with setAutoCancel, tapping opens WearMainActivity and removes the
                // notification.
                notificationBuilder.setContentIntent(resultPendingIntent);
                //get Notification Manager
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 366 makes each call overwrite the earlier notification, so at most
                // one message notification is shown at a time.
                notificationManager.notify(366, notificationBuilder.build());
            }
        }

/*
 * Builds and posts notifications for remote messages on one "other" channel, optionally opening a
 * URI on tap. getNotification prepares a builder whose channel ID is prefixed with the package
 * name, creating that channel on Android O and later. notify then fills in icon, text and tap
 * intent, and posts only if notification permission is granted.
 */
package com.lanrorex.firewall.utility.fcm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanrorex.firewall.R;
import com.lanrorex.firewall.utility.notification.NotificationHelper.Priority;

class BaseNotification {

    private static final String CHANNEL_ID = "other";
    private static final String CHANNEL_NAME = "Other";

    /**
     * The same ID string, e.g. "com.x_other", goes to both the builder and the channel so they
     * match. priority.get() feeds both the builder priority and the channel importance.
     */
    private static NotificationCompat.Builder getNotification(Context context, String channel_id, String channel_name, Priority priority) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName() + "_" + channel_id);
        builder.setPriority(priority.get());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getPackageName() + "_" + channel_id, channel_name, priority.get());
            // Creating a channel whose ID already exists does not recreate it, so calling this
            // before every notification keeps a single channel.
            NotificationManagerCompat.from(context).createNotificationChannel(channel);
            builder.setChannelId(context.getPackageName() + "_" + channel_id);
        }

        return builder;
    }

    public static void notify(Context context, String title, String content, String intent) {
        // On O and later, the channel's importance, not the builder priority, decides how the
        // notification alerts.
        NotificationCompat.Builder builder = getNotification(context, CHANNEL_ID, CHANNEL_NAME, Priority.DEFAULT);
        // smallIcon
        builder.setSmallIcon(R.drawable.vector_logo);
        // title
        builder.setContentTitle(title);
        // content
        builder.setContentText(content);
        // alertOnce
        builder.setOnlyAlertOnce(true);
        // cancelOnClick
        builder.setAutoCancel(true);

        // contentIntent
        if (!intent.isEmpty()) {
            // The intent string is parsed as a URI and opened with ACTION_VIEW. NEW_TASK is needed
            // because the context may not be an activity.
            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(intent));
            openURL.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE exists only from API 23. With request code 0, notifications carrying
            // an identical URI share one PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, openURL, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, openURL, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // Without the grant the notification is silently dropped. The ID is the current time in
        // milliseconds cut to int, so each message adds a new entry instead of replacing the last.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // notify
            NotificationManagerCompat.from(context).notify((int) System.currentTimeMillis(), builder.build());
        }
    }
}

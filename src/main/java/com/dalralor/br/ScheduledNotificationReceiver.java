/*
 * Each broadcast builds and posts one notification: it gets the notification manager, chooses a
 * builder that fits the device's SDK level, and attaches a tap action. The text and timestamp come
 * from the intent's extras, and the title is the app name.
 */
package com.dalralor.br;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms that LocalNotification schedules (extras "message" and "when") and shows
 * the message as a notification that opens MainActivity when tapped.
 */
public class ScheduledNotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "scheduled";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = context.getString(R.string.app_name);
        Notification.Builder builder;
        // From Android O a notification must name a channel, so the channel is created on every
        // broadcast before the builder is given its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Android 12 requires PendingIntents to state their mutability; the wrapped intent has no
        // extras, so a tap only opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // When the "when" extra is missing, the notification time falls back to the moment the
        // broadcast was received.
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(appName)
                .setContentText(intent.getStringExtra("message"))
                .setWhen(intent.getLongExtra("when", System.currentTimeMillis()))
                .setContentIntent(open)
                .setAutoCancel(true);
        // Every notification uses id 0, so a new one replaces any earlier one still showing.
        manager.notify(0, builder.build());
    }
}

/*
 * Schedules notifications as AlarmManager alarms that broadcast to the receiver class given to
 * setActivity, with the message and time as extras. Each notification ID is the PendingIntent
 * request code, and each scheduled ID is saved in SharedPreferences together with its time.
 * cancelAllScheduledNotification reads those saved IDs to cancel each pending alarm. setActivity
 * must be called first; until then, every method only logs an error and returns.
 */
package com.dalralor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;

public class LocalNotification {
    private static WeakReference<Activity> mainActivityWeakRef; 
    /**
     * The broadcast target for every alarm; it must be set together with the activity.
     */
    private static Class<?> notificationReceiverClass;
    // The IDs of the alarms scheduled here, kept so that cancelAllScheduledNotification can find them.
    private static final String SCHEDULED_IDS = "scheduled_notifications";
    private static Activity getActivity() {
        return (mainActivityWeakRef == null) ? null : mainActivityWeakRef.get();
    }   

    public static void setActivity(Activity activity, Class<?> notificationReceiverClassRef)
    {
        mainActivityWeakRef = new WeakReference<Activity>(activity);
        notificationReceiverClass = notificationReceiverClassRef;
    }

    /**
     * `when` is wall-clock time in milliseconds since the epoch, since the alarm uses RTC_WAKEUP,
     * which also wakes the device.
     */
    public static void scheduleNotification(int notificationID, String message, long when) 
    {
        final Activity activity = getActivity();
        if(activity == null) 
        {
            Log.e("AppNotification", "activity is NULL, set it");
        }
        else
        {
            final Context context = activity.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(context, notificationReceiverClass);
            notificationIntent.putExtra("message", message);
            notificationIntent.putExtra("when", when);
            Date d=new Date( when );
            Log.e("notification", "notification scheduled on " + d.toString());

            // Scheduling the same ID again reuses this PendingIntent with FLAG_UPDATE_CURRENT,
            // replacing its extras, and set then replaces the earlier alarm.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, when , broadcast);
            // The key is the ID as a string, so ID 7 is stored as "7" with its time as the value;
            // apply writes to disk asynchronously.
            context.getSharedPreferences(SCHEDULED_IDS, Context.MODE_PRIVATE).edit().putLong(String.valueOf(notificationID), when).apply();
        }
    }

    public static void cancelScheduledNotification(int notificationID) 
    {
        final Activity activity = getActivity();
        if(activity == null) 
        {
            Log.e("AppNotification", "activity is NULL, set it");
        }
        else
        {
            final Context context = activity.getApplicationContext();
            Intent myIntent = new Intent(context, notificationReceiverClass);
            // The same receiver class and request code give a PendingIntent matching the scheduled
            // one, since extras play no part in PendingIntent matching.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            context.getSharedPreferences(SCHEDULED_IDS, Context.MODE_PRIVATE).edit().remove(String.valueOf(notificationID)).apply();
        }
    }

    public static void cancelAllScheduledNotification()
    {
        final Activity activity = getActivity();
        if(activity == null) 
        {
            Log.e("AppNotification", "activity is NULL, set it");
        }
        else
        {
            final Context context = activity.getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This clears notifications already shown, and the loop below cancels alarms still
            // pending.
            notificationManager.cancelAll();
            SharedPreferences scheduled = context.getSharedPreferences(SCHEDULED_IDS, Context.MODE_PRIVATE);
            for (String notificationID : scheduled.getAll().keySet()) {
                // The keys were written by String.valueOf on an int, so they parse back to the
                // original IDs.
                cancelScheduledNotification(Integer.parseInt(notificationID));
            }
        }
    }
}

/*
 * Builds and posts one notification per alarm broadcast, titled with the app name and showing the
 * alarm's message. Tapping it starts UnityPlayerNativeActivity with a clickedNotification flag.
 */
package com.zalmerio.hospital.veterinarian.clinic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification of an alarm set by SendNotification; tapping it opens the game.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int alarmID = intent.getIntExtra("alarm_id", 0);
        Intent open = new Intent(context, UnityPlayerNativeActivity.class);
        open.putExtra("clickedNotification", true);
        // alarmID serves as both the PendingIntent request code and the notification id. Different
        // alarms keep separate notifications, while a repeat of the same id replaces its own;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, alarmID, open, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra("alarm_message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(alarmID, notification);
    }
}

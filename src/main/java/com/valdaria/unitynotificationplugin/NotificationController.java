/*
 * Shows, schedules and cancels local notifications. For delayed ones, an AlarmManager alarm fires
 * a broadcast to NotificationPublisher, which carries the title, text, id and icon as extras.
 * Immediate ones are posted directly. Their channel and small icon are read from the app
 * manifest's meta-data. The integer id does two jobs: it is the request code of the scheduled
 * broadcast and the id of the posted notification. CancelPendingNotification and
 * CancelNotification therefore need the same id that was used when scheduling or showing.
 */
package com.valdaria.unitynotificationplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class NotificationController {

    public static void ShowPendingNotification(Context context, CharSequence msgTitle, CharSequence msgText,
                                               int id, int iconId, int delayInSeconds) {


        Calendar calendar = Calendar.getInstance();
        // With delayInSeconds 30, the alarm time is the current wall-clock time plus 30 seconds.
        // RTC_WAKEUP wakes the device at that time.
        calendar.add(Calendar.SECOND,delayInSeconds);

        Intent notifyIntent = new Intent(context, NotificationPublisher.class);

        // The receiver gets these extras when the alarm fires and reads them back by these keys.
        notifyIntent.putExtra("Title",msgTitle);
        notifyIntent.putExtra("Message",msgText);
        notifyIntent.putExtra("NotificationId",id);
        notifyIntent.putExtra("IconId",iconId);

        // The id is the request code, so each id has its own pending broadcast. Scheduling the
        // same id again overwrites the extras through FLAG_UPDATE_CURRENT. The later set() call
        // then replaces the earlier alarm for that intent.
        PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context, id,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), notifyPendingIntent);
    }


    public static void ShowNotification(Context context, CharSequence msgTitle, CharSequence msgText, int id, int iconId) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // The key is the library package name followed by ".notification_channel_id". If the
            // key is absent, an empty channel id is used.
            String channelId = bundle.getString(BuildConfig.LIBRARY_PACKAGE_NAME+".notification_channel_id","");
            // The icon from the manifest meta-data replaces the passed icon id
            iconId = bundle.getInt("com.obvovel.gcs.notification_action_icon");

            Notification notification  = new NotificationCompat
                    .Builder(context, channelId)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentTitle(msgTitle)
                    .setContentText(msgText)
                    .setSmallIcon(iconId)
                    .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id that is already shown replaces that notification rather than
            // adding a second one.
            notificationManager.notify(id, notification);
        } catch (PackageManager.NameNotFoundException e) {
            // This is reached only if the app's own package cannot be looked up, and in that case
            // no notification is posted.
            e.printStackTrace();
        }
    }

    public static void CancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This removes only a notification already on screen. An alarm scheduled under the same id
        // still fires later.
        notificationManager.cancel(notificationId);
    }

    public static void CancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static void CancelPendingNotification(Context context, int notificationId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        // PendingIntent matching ignores extras, so a bare intent to the same receiver with the
        // same request code refers to the broadcast created by ShowPendingNotification.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(broadcast);
    }

}

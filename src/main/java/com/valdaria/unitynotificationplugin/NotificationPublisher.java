/*
 * Posts a local notification whenever this receiver gets a broadcast. The channel id and small
 * icon come from the app's manifest meta-data, and on Android 8+ the channel is created first if
 * it is missing. Title and text come from the intent extras, and tapping the notification opens
 * the app's launch activity. Any exception is logged under the "Unity" tag and swallowed, so a bad
 * broadcast never crashes the receiver.
 */
package com.valdaria.unitynotificationplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Unity", "NotificationPublisher");
        try {
            String packageName = context.getPackageName();
            // If the app declares no meta-data, metaData is null and the next line throws; the
            // catch below logs it.
            Bundle metadata = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            String NOTIFICATION_CHANNEL_ID = metadata.getString("com.valdaria.unitynotificationplugin.notification_channel_id", "");
            // getInt returns 0 when the key is absent.
            int notification_icon_id = metadata.getInt("com.obvovel.gcs.notification_action_icon");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Checking first means the channel is created once, not on every broadcast.
                if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                    notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Local", NotificationManager.IMPORTANCE_HIGH));
                }
            }

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            CharSequence title = intent.getCharSequenceExtra("Title");
            CharSequence message = intent.getCharSequenceExtra("Message");
            // Posting with an id already in use replaces that notification; missing ids default to
            // 0.
            int id = intent.getIntExtra("NotificationId", 0);
            int iconId = intent.getIntExtra("IconId", 0);



            // The fixed request code 1 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent. Each call updates that shared intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(notification_icon_id)
                    .setContentIntent(pendingIntent)
                    .build();

            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            notificationManager.notify(id, notification);

        } catch (Exception e) {
            Log.d("Unity", "NotificationPublisher failed", e);
        }
    }
}

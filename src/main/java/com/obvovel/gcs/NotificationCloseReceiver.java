/*
 * Handles the actions a shown notification sends back. Every action cancels the notification by
 * its id. Snooze re-delivers the notification's original data to
 * NotificationService.onMessageReceived after a delay. Any other action appends a record with the
 * message, action, local flag and epoch-seconds timestamp to a JSON array kept in shared
 * preferences. handleNotificationContent writes to that same array through store.
 */
package com.obvovel.gcs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the close and snooze buttons and the dismissal of a notification shown by
 * NotificationService. Close stores the message for CheckPushNotificationActions; snooze shows
 * the notification again after its delay.
 */
public class NotificationCloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle notification = intent.getBundleExtra(NotificationService.INTENT_NOTIFICATION);
        // Intents without the notification bundle are ignored, and nothing is cancelled.
        if (notification == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the bundle lacks an id, -1 is passed.
        notificationManager.cancel(notification.getInt(NotificationService.INTENT_NOTIFICATION_ID, -1));

        if (NotificationService.ACTION_SNOOZE.equals(intent.getAction())) {
            final Bundle data = notification.getBundle(NotificationService.INTENT_BUNDLE);
            // The application context is captured because the posted lambda runs after onReceive
            // has returned.
            final Context applicationContext = context.getApplicationContext();
            if (data != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> NotificationService.onMessageReceived(data, applicationContext),
                        notification.getLong(NotificationService.ACTION_SNOOZE, 0) * 1000L);
            }
        } else {
            // The intent's action becomes the stored action, so a close and a dismissal are told
            // apart by that name alone.
            store(context, notification.getString(NotificationService.INTENT_NOTIFICATION_MESSAGE), intent.getAction(),
                    notification.getBoolean("local", false), System.currentTimeMillis() / 1000L);
        }
    }

    /**
     * Records a notification's content for CheckPushNotificationActions; nothing when the message
     * is null.
     */
    public static void handleNotificationContent(Context context, String kind, String message, long timestamp) {
        store(context, message, kind, "local".equals(kind), timestamp);
    }

    private static void store(Context context, String message, String action, boolean isLocal, long timestamp) {
        // A null message or action writes nothing, not even an empty record.
        if (message == null || action == null) {
            return;
        }

        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(NotificationService.PREFERENCES_NAME, Context.MODE_PRIVATE);
        JSONArray array;
        try {
            // An unreadable stored value starts a new array, which drops the records it held.
            array = new JSONArray(sharedPref.getString(NotificationService.PREFERENCES_NOTIFICATION_KEY, "[]"));
        } catch (Exception e) {
            array = new JSONArray();
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", message);
            jsonObject.put("action", action);
            jsonObject.put("local", isLocal);
            jsonObject.put("timestamp", timestamp);
            // Records are only appended, so the array grows until another reader clears the key.
            // apply() writes asynchronously.
            array.put(jsonObject);
            sharedPref.edit().putString(NotificationService.PREFERENCES_NOTIFICATION_KEY, array.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.obvovel.gcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.BreakIterator;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService {
    public static final java.lang.String INTENT_NOTIFICATION = "notification";
    public static final java.lang.String INTENT_NOTIFICATION_ID = "id";
    public static final java.lang.String INTENT_NOTIFICATION_MESSAGE = "message";
    private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS = {"jpg", "png", "gif", "jpeg"};
    /**
     * Default intent action triggered when user press notification. It is used as default if action is not set.
     */
    private static final java.lang.String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";
    /**
     * Default intent code to handle opening the activity
     */
    private static final int DEFAULT_INTENT_RESPONSE_CODE = 1;

    /**
     * JSON keys for custom configuration
     */
    private static final java.lang.String JSON_KEY_HIDE_CONTENT_ICON = "hide_content_icon";
    private static final java.lang.String JSON_KEY_TITLE = "title";
    private static final java.lang.String JSON_KEY_ACTION = "action";
    private static final java.lang.String JSON_KEY_MESSAGE = "message";
    private static final java.lang.String JSON_KEY_BODY = "body";
    private static final java.lang.String JSON_KEY_URL = "url";
    private static final java.lang.String JSON_KEY_BUTTONS = "btns";
    private static final java.lang.String JSON_KEY_BUTTON_TITLE = "title";
    private static final java.lang.String JSON_KEY_BUTTON_ID = "id";
    private static final java.lang.String JSON_KEY_SNOOZE_DELAY = "delay";
    private static final java.lang.String JSON_KEY_LAYOUT_PRIORITY = "layout_priority";

    /**
     * Snooze action
     */
    public static final java.lang.String ACTION_SNOOZE = "snooze";

    /**
     * Close action
     */
    public static final java.lang.String ACTION_CLOSE = "close";

    /**
     * Key of the original notification data bundle
     */
    public static final java.lang.String INTENT_BUNDLE = "bundle";

    /**
     * Name of notification preferences
     */
    public static final String PREFERENCES_NAME = "GCS::SHARED";

    /**
     * Shared Preference key for storing active notifications
     */
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";


    public static void onMessageReceived(@NonNull Bundle data, @NonNull Context applicationContext) {
        try {

            // metaData is null when the manifest declares no meta-data, and the resulting
            // NullPointerException is caught below, so nothing is shown.
            Bundle metaData = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;

            int notificationId = createIdentifier();

            Intent intent = new Intent();
            Bundle notificationMessage = new Bundle();
            notificationMessage.putInt(NotificationService.INTENT_NOTIFICATION_ID, notificationId);
            notificationMessage.putString(NotificationService.INTENT_NOTIFICATION_MESSAGE, data.getString("message"));


            // A missing key yields an empty class name for both the content intent and the non-URL
            // buttons.
            String currentActivityClass = metaData.getString("com.obvovel.gcs.notification_activity", "");
            intent.setClassName(applicationContext.getApplicationContext().getPackageName(),
                    currentActivityClass);
            intent.putExtra(NotificationService.INTENT_NOTIFICATION, notificationMessage);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The action is taken from the message, or "default" when absent, and is also what
            // gets stored for body-less messages.
            if (data.containsKey(JSON_KEY_ACTION)) {
                intent.setAction(data.getString(JSON_KEY_ACTION));
            } else {
                intent.setAction(DEFAULT_INTENT_OPEN_ACTION_NAME);
            }

            String channelId = metaData.getString("com.obvovel.gcs.notification_channel_id", "");

            // A message without both title and body is never shown. Only its message and action
            // are appended to the stored JSON array, and only when both are non-null.
            if (!data.containsKey(JSON_KEY_TITLE) || !data.containsKey(JSON_KEY_BODY)) {
                String action = intent.getAction();
                String message = notificationMessage.getString(INTENT_NOTIFICATION_MESSAGE);
                if (action != null && message != null) {
                    SharedPreferences sharedPreferences = applicationContext.getApplicationContext()
                            .getSharedPreferences(NotificationService.PREFERENCES_NAME, Context.MODE_PRIVATE);

                    String notificationsString = sharedPreferences.getString(NotificationService.PREFERENCES_NOTIFICATION_KEY,
                            "[]");
                    JSONArray notifications;

                    try {
                        notifications = new JSONArray(notificationsString);
                    } catch (Exception e) {
                        // An unreadable stored value is replaced by an empty array, so the next
                        // write drops every earlier entry.
                        notifications = new JSONArray();
                    }

                    try {
                        JSONObject notification = new JSONObject();
                        notification.put(INTENT_NOTIFICATION_MESSAGE, message);
                        notification.put(JSON_KEY_ACTION, action);
                        notifications.put(notification);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(NotificationService.PREFERENCES_NOTIFICATION_KEY, notifications.toString());
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext.getApplicationContext(),
                    channelId);

            if (data.containsKey(JSON_KEY_BUTTONS)) {
                // Malformed "btns" JSON or a button without a title throws here, and the outer
                // catch then drops the whole notification.
                JSONArray buttonsArray = new JSONArray(data.getString(JSON_KEY_BUTTONS));
                for (int i = 0; i < buttonsArray.length(); ++i) {
                    JSONObject button = buttonsArray.getJSONObject(i);
                    String actionTitle = button.getString(JSON_KEY_BUTTON_TITLE);

                    Bundle buttonNotificationMessage = new Bundle();
                    buttonNotificationMessage.putInt(NotificationService.INTENT_NOTIFICATION_ID, notificationId);
                    buttonNotificationMessage.putString(NotificationService.INTENT_NOTIFICATION_MESSAGE, data.getString("message"));

                    int actionIcon = metaData.getInt("com.obvovel.gcs.notification_action_icon");
                    // A button without an id acts as a close button. Only an id equal to "snooze"
                    // makes it a snooze button; any other id opens something.
                    if (!button.has(JSON_KEY_BUTTON_ID) ||
                            button.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE)) {

                        boolean snoozeAction = button.has(JSON_KEY_BUTTON_ID) &&
                                button.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE);

                        Intent buttonAction = new Intent(applicationContext.getApplicationContext(),
                                NotificationCloseReceiver.class);
                        buttonAction.setAction(snoozeAction ? ACTION_SNOOZE : ACTION_CLOSE);
                        buttonAction.putExtra(NotificationService.INTENT_NOTIFICATION, buttonNotificationMessage);
                        buttonAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (snoozeAction) {
                            // Snooze delay defaults to 0 when missing. The full incoming data is
                            // attached so the receiver has everything the notification was built
                            // from.
                            buttonNotificationMessage.putLong(NotificationService.ACTION_SNOOZE,
                                    button.has(JSON_KEY_SNOOZE_DELAY) ? button.getLong(JSON_KEY_SNOOZE_DELAY) : 0);
                            buttonNotificationMessage.putBundle(NotificationService.INTENT_BUNDLE, data);
                        }

                        // Request codes are kept apart: ten times the notification id plus 1 for
                        // the content intent, 2 for the delete intent, and i + 3 for button i. A
                        // later message has its own codes, so FLAG_CANCEL_CURRENT leaves an older
                        // notification's close or snooze buttons working.
                        int intentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
                        // FLAG_IMMUTABLE exists only from API 23, so older devices get the plain
                        // flag.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
                        }

                        builder.addAction(actionIcon,
                                actionTitle,
                                PendingIntent.getBroadcast(applicationContext.getApplicationContext(),
                                        notificationId * 10 + i + DEFAULT_INTENT_RESPONSE_CODE + 2,
                                        buttonAction,
                                        intentFlags));
                    } else {
                        String currentAction = button.getString(JSON_KEY_BUTTON_ID);
                        // An id that is a valid URL opens it with ACTION_VIEW. Any other id
                        // becomes the action sent to the configured activity.
                        Intent open = URLUtil.isValidUrl(currentAction)
                                ? new Intent(Intent.ACTION_VIEW, Uri.parse(currentAction))
                                : new Intent();
                        if (!URLUtil.isValidUrl(currentAction)) {
                            open.setClassName(applicationContext.getApplicationContext().getPackageName(),
                                    currentActivityClass);
                            open.setAction(currentAction);
                            open.putExtra(NotificationService.INTENT_NOTIFICATION, buttonNotificationMessage);
                            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }

                        // FLAG_UPDATE_CURRENT would replace the extras of a PendingIntent with the
                        // same request code; each notification's own codes keep its id and message.
                        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
                        }

                        builder.addAction(actionIcon,
                                actionTitle,
                                PendingIntent.getActivity(applicationContext.getApplicationContext(),
                                        notificationId * 10 + i + DEFAULT_INTENT_RESPONSE_CODE + 2,
                                        open,
                                        intentFlags));
                    }
                }
            }

            if (data.containsKey(JSON_KEY_TITLE)) {
                builder.setContentTitle(data.getString(JSON_KEY_TITLE));
            }

            @Nullable LayoutType priority = data.containsKey(JSON_KEY_LAYOUT_PRIORITY)
                    ? LayoutType.parse(data.getString(JSON_KEY_LAYOUT_PRIORITY))
                    : null;

            // A missing or unrecognised layout_priority falls back to TEXT.
            priority = priority != null ? priority : LayoutType.TEXT;

            final String body = data.getString(JSON_KEY_BODY);
            @Nullable Bitmap bitmap = null;

            // The extension test looks at the end of the whole URL string, so "a.png?x=1" is
            // rejected and no dot is required before the extension.
            if (data.containsKey(JSON_KEY_URL) && checkAttachmentExtension(data.getString(JSON_KEY_URL))) {
                // Downloads on the calling thread and yields null on any failure, which leaves the
                // notification text-only.
                bitmap = getBitmapFromUrl(data.getString(JSON_KEY_URL));
            }

            builder.setContentText(body);

            final NotificationCompat.Style style = priority.getStyle(body, bitmap);
            builder.setStyle(style);

            final boolean hideLargeIcon;

            if (bitmap != null) {
                // The large icon is hidden only when the style is BigPictureStyle and
                // "hide_content_icon" is exactly the string "true", matched case-sensitively.
                boolean showIconEnabled = !(style instanceof NotificationCompat.BigPictureStyle) ||  // Only the Big Picture style may hide the large icon.
                        !data.containsKey(JSON_KEY_HIDE_CONTENT_ICON) || !"true".equals(data.getString(JSON_KEY_HIDE_CONTENT_ICON)); // Checks whether icon is disabled remotely through boolean value
                hideLargeIcon = !showIconEnabled; // Flip the boolean.
                if (!hideLargeIcon) {
                    builder.setLargeIcon(bitmap);
                }
            }

            final int iconId = metaData.getInt("com.obvovel.gcs.notification_icon");

            int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setSmallIcon(iconId)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(PendingIntent.getActivity(applicationContext.getApplicationContext(),
                            notificationId * 10 + DEFAULT_INTENT_RESPONSE_CODE,
                            intent,
                            intentFlags))
                    .setOngoing(false);

            Intent dismissIntent = new Intent(applicationContext.getApplicationContext(), NotificationCloseReceiver.class);
            Bundle message = new Bundle();
            message.putInt(INTENT_NOTIFICATION_ID, notificationId);
            message.putString(INTENT_NOTIFICATION_MESSAGE, data.getString("message"));
            dismissIntent.setAction(ACTION_CLOSE);
            dismissIntent.putExtra(INTENT_NOTIFICATION, message);
            dismissIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int closeIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                closeIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            builder.setDeleteIntent(PendingIntent.getBroadcast(applicationContext.getApplicationContext(),
                    notificationId * 10 + 2,
                    dismissIntent,
                    closeIntentFlags));

            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Lowercases before comparing, so "IMG.PNG" is accepted.
     */
    private static boolean checkAttachmentExtension(String url) {
        for (String extension : AVAILABLE_ATTACHMENT_EXTENSIONS) {
            if (url.toLowerCase(Locale.ROOT).endsWith(extension)) return true;
        }
        return false;
    }

    private static int lastIdentifier = 0;

    /**
     * Encodes day of month, hour, minute and second as one int, for example the 5th at 14:03:07
     * gives "05140307", parsed as 5140307. The largest value, 31235959, fits in an int. A second
     * message within the same second, or any id not above the last one given, takes the last id
     * plus one, so no message replaces another.
     */
    private static synchronized int createIdentifier() {
        Format df = new SimpleDateFormat("ddHHmmss", java.util.Locale.US);
        int identifier = Integer.parseInt(df.format(new Date()));
        lastIdentifier = identifier > lastIdentifier ? identifier : lastIdentifier + 1;
        return lastIdentifier;
    }

    /**
     * Download image from url and convert it to bitmap.
     *
     * @param url String representation of url, that must not be null.
     * @return Bitmap if available or null if any error happens.
     */
    private static @Nullable
    Bitmap getBitmapFromUrl(@NonNull String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();

            // Returns null when the stream does not decode as an image.
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public enum LayoutType {
        /**
         * Uses simple text.
         */
        TEXT {
            @Override
            public NotificationCompat.Style getStyle(String message,
                                                     @Nullable Bitmap image) {
                return new NotificationCompat.BigTextStyle().bigText(message);
            }
        },
        /**
         * Uses picture layout if a picture is presented and the body is short enough,
         * text style if there is no picture or too many symbols in the body.
         */
        AUTO {
            @Override
            public NotificationCompat.Style getStyle(String message,
                                                     @Nullable Bitmap image) {
                // With the default threshold of 13, "Hello" (5 characters) plus an image gives
                // PICTURE, and a 14-character body gives TEXT.
                return pickType(message, image, DEFAULT_BODY_LENGTH_THRESHOLD)
                        .getStyle(message, image);
            }
        },
        /**
         * Uses picture layout.
         */
        PICTURE {
            @Override
            public NotificationCompat.Style getStyle(String message,
                                                     @Nullable Bitmap image) {
                // PICTURE falls back to TEXT when the download failed or was skipped.
                return image == null
                        ? TEXT.getStyle(message, null)
                        : new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message);
            }
        };

        /**
         * Default limit is 13 unicode characters in the body.
         */
        public static final int DEFAULT_BODY_LENGTH_THRESHOLD = 13;

        /**
         * Picks the best style - picture-layout if a it is available or text-layout otherwise.
         *
         * @param body  to be displayed.
         * @param image to be presented. Does nothing if the image is null.
         */
        public static LayoutType pickType(String body,
                                          @Nullable Bitmap image,
                                          int unicodeSymbolsLimit) {
            // Using default just text style when image is null
            if (image == null) {
                // Without an image the body is never measured.
                return TEXT;
            }
            int symbolsCount = 0;
            if (body != null) {
                // Counts user-perceived characters rather than UTF-16 units.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // ICU's BreakIterator is available only from API 24, so older devices use
                    // java.text. Each user-perceived character, such as a letter plus combining
                    // mark, counts as one.
                    final android.icu.text.BreakIterator iterator = android.icu.text.BreakIterator.getCharacterInstance();
                    iterator.setText(body);
                    while (iterator.next() != BreakIterator.DONE) {
                        ++symbolsCount;
                    }
                } else {
                    final java.text.BreakIterator iterator = java.text.BreakIterator.getCharacterInstance();
                    iterator.setText(body);
                    while (iterator.next() != java.text.BreakIterator.DONE) {
                        ++symbolsCount;
                    }
                }
            }
            // Precondition: if the image is provided and the body is short enough at the same time it will show a big picture, otherwise needs to stick with the simple text.
            return body == null || image == null || symbolsCount > unicodeSymbolsLimit
                    ? TEXT
                    : PICTURE;
        }

        /**
         * Gets type from String.
         *
         * @param type string to match any instance of {@link LayoutType}. It is case in-sensitive.
         * @return {@link LayoutType} if available and null otherwise.
         */
        @Nullable
        public static LayoutType parse(String type) {
            try {
                // Locale.ENGLISH keeps the upper-casing fixed, so "picture" still matches PICTURE
                // under a Turkish default locale. A null type throws NullPointerException, which
                // is not caught here.
                return valueOf(type.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException error) {
                // No such value.
                return null;
            }
        }

        /**
         * Creates Notification.Style instances depending on the layout type and arguments.
         *
         * @param message to be displayed.
         * @param image   will be presented if a style requires it.
         * @return an appropriate style.
         */
        public abstract NotificationCompat.Style getStyle(String message,
                                                          @Nullable Bitmap image);
    }
}

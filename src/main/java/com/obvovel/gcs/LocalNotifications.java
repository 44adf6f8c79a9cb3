/*
 * Schedules local notifications as wake-up alarms whose broadcasts reach AlarmReceiver, which
 * builds and posts the notification. One shared instance keeps a counter used as notification id,
 * alarm request code and preference key, and it records each scheduled id in the "alerts"
 * preferences. DismissAllLocalNotifications reads those records to rebuild matching
 * PendingIntents, cancels the alarms and removes the records. The receiver resolves the launcher
 * activity, the icon from manifest metadata and an optional image before notifying.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class LocalNotifications
{
	private static final String TAG = "AlarmHelper";
	/**
	 * Single shared instance, created on the first GetInstance call and kept for the process.
	 */
	private static LocalNotifications instance;
	/**
	 * Last id handed out; each schedule pre-increments it.
	 */
	private int localNotificationCount = 0;

	private final Activity activity;

	private LocalNotifications(final Activity activity)
	{
		this.activity = activity;
		// A new process goes on after the ids that earlier alarms are stored under.
		SharedPreferences prefs = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
		// With keys alertid1 and alertid2 stored, the loop stops at 2 and the next schedule uses
		// 3; a gap ends the scan early.
		while (prefs.contains("alertid" + (this.localNotificationCount + 1)))
			++this.localNotificationCount;
	}

	/**
	 * The activity is used only when the instance is first created; later calls return the
	 * existing instance whatever activity they pass.
	 */
	public static LocalNotifications GetInstance(final Activity activity)
	{
		if (LocalNotifications.instance == null)
			LocalNotifications.instance = new LocalNotifications(activity);

		return LocalNotifications.instance;
	}

	/**
	 * Shows the message as the body, with no header, image or user info.
	 */
	public void ScheduleLocalNotification(final String message, final long inSeconds)
	{
		// Empty header, image and user info mean those extras are left off the intent.
		ScheduleLocalNotification("", message, "", inSeconds, "");
	}

	public void ScheduleLocalNotification(final String header, final String body, final String imageDescriptor, final long inSeconds,final String userInfo)
	{
		final AlarmManager alarmManager = (AlarmManager)this.activity.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(this.activity, AlarmReceiver.class);
		intent.putExtra("header", header);
		intent.putExtra("body", body);
		// The counter is the shown notification id, the preference key suffix and the request code;
		// it starts at 1, or at 0 after a dismiss.
		intent.putExtra("id", ++this.localNotificationCount);
		if (!imageDescriptor.isEmpty())
			intent.putExtra("imageDescriptor", imageDescriptor);
		if (!userInfo.isEmpty())
			intent.putExtra("userInfo", userInfo);

		// Each schedule gets its own request code and so its own PendingIntent; with a shared code
		// FLAG_UPDATE_CURRENT would overwrite an earlier alarm's extras.
		int alertId = this.localNotificationCount;
		int pendingIntentFlags = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
				PendingIntent.FLAG_UPDATE_CURRENT;

		final PendingIntent pendingIntent = PendingIntent.getBroadcast(this.activity, alertId, intent, pendingIntentFlags);

		// The delay is in seconds; inSeconds of 60 fires 60000 ms after now on the wall clock.
		long timeInMilliseconds = System.currentTimeMillis() + inSeconds * 1000;

		// RTC_WAKEUP uses wall-clock time and can wake the device to deliver the broadcast.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMilliseconds, pendingIntent);

		SharedPreferences prefs = this.activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Key suffix and stored value are the same number, so dismissal can recover the request
		// code from either.
		editor.putInt("alertid"+this.localNotificationCount,alertId);
		editor.commit();

		Log.d(TAG, "ScheduleLocalNotification input: " + header + ", " + body+", imageDescriptor=" + imageDescriptor + ", inSeconds=" + inSeconds + ", userInfo=" + userInfo);

	}

	public void DismissAllLocalNotifications() {
		SharedPreferences prefs = this.activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		AlarmManager alarmManager = (AlarmManager)this.activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this.activity, AlarmReceiver.class);

		NotificationManager notificationMgr = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes notifications already shown by this app before the pending alarms are cancelled.
		notificationMgr.cancelAll();

		// Stored ids may start at 0 or 1, so the last index equals the entry count
		for (int i = 0;i<=prefs.getAll().size();i++) {

			// -1 marks an index with no stored alarm, so gaps in the ids are skipped.
			int alertId = prefs.getInt("alertid"+i,-1);
			if (alertId != -1){
				int pendingIntentFlags = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE :
						PendingIntent.FLAG_CANCEL_CURRENT;

				// The intent names the same receiver and the request code matches the scheduled
				// one, so this resolves to the scheduled PendingIntent even without the original
				// extras.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this.activity, alertId, intent, pendingIntentFlags);

				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
				editor.remove("alertid"+i);
				Log.d(TAG, "DismissAllLocalNotifications: Removed intent with id " + alertId);
			}
		}
		// The next schedule pre-increments this to 0.
		this.localNotificationCount = -1;

		// All removals are written in one synchronous commit after the loop.
		editor.commit();
	}

	/**
	 * Runs when an alarm fires; reads header, body, id, imageDescriptor and userInfo from the
	 * intent extras.
	 */
	public static class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			Log.d(TAG, "LocalNotifications.AlarmReceiver onReceive");

			try
			{
				final NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

				final String packageName = context.getPackageName();
				// The launch intent's component gives the activity class that a tap on the
				// notification opens.
				final String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
				final Class<?> appclass = context.getClassLoader().loadClass(className);
				Log.d(TAG, "LocalNotification activity resolved: " + appclass.getName());

				final Intent launchIntent = new Intent(context, appclass);

				// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
				// instead of stacking a new one.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				int pendingIntentFlags = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
						PendingIntent.FLAG_UPDATE_CURRENT;

				// Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
				// content PendingIntent.
				final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent,pendingIntentFlags);
				final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// A missing key gives 0 from Bundle.getInt, which is then passed as the small
				// icon.
				int iconId = appInfo.metaData.getInt("com.obvovel.gcs.notification_icon");

				Log.d(TAG, "LocalNotification icon resolved: " + iconId);

				// One channel per package; on Android O and above notifications need a channel,
				// and recreating an existing one changes nothing.
				String CHANNEL_KEY = "gcs_local_notifications_channel" + "_" + context.getApplicationInfo().packageName;
				if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
					NotificationChannel channel = new NotificationChannel(CHANNEL_KEY,
							context.getApplicationInfo().packageName,
							NotificationManager.IMPORTANCE_DEFAULT);
					notificationMgr.createNotificationChannel(channel);
				}


				final String imageDescriptor = intent.getStringExtra("imageDescriptor");
				Bitmap bmp = null;
				if (imageDescriptor != null && imageDescriptor.length() > 0)
				{
					// The descriptor is first tried as a drawable name; when no resource matches,
					// getIdentifier returns 0 and decoding gives null.
					int resID = context.getResources().getIdentifier(imageDescriptor, "drawable",  context.getPackageName());
					bmp = BitmapFactory.decodeResource(context.getResources(), resID, new BitmapFactory.Options());

					if (bmp != null)
						Log.d(TAG, "LocalNotification with image from resources: " + imageDescriptor);
					else
						Log.d(TAG, "LocalNotification image from resources is invalid: " + imageDescriptor);

					// Only when no drawable matched is the descriptor read as a file path;
					// decoding errors are logged and leave the bitmap null.
					if (bmp == null) {
						try
						{
							bmp = BitmapFactory.decodeFile(imageDescriptor, new BitmapFactory.Options());
						}
						catch (final Exception ex)
						{
							Log.e(TAG, "LocalNotification image from local path error: " + imageDescriptor, ex);
						}

						if (bmp != null)
							Log.d(TAG, "LocalNotification with image from local path: " + imageDescriptor);
						else
							Log.d(TAG, "LocalNotification image from local path is invalid: " + imageDescriptor);
					}
				}


				Notification notif;
				// With an image the notification gets it as large icon and as an expanded big
				// picture; otherwise the text-only form below is built.
				if (bmp != null)
				{

					final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_KEY);
					builder.setAutoCancel(true)
							.setContentTitle(intent.getCharSequenceExtra("header"))
							.setContentText(intent.getCharSequenceExtra("body"))
							.setDefaults(Notification.DEFAULT_ALL)
							.setPriority(Notification.PRIORITY_DEFAULT)
							.setSmallIcon(iconId)
							.setContentIntent(pendingIntent)
							.setLargeIcon(bmp);

					final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
					// Passing null to bigLargeIcon hides the large icon while the picture is
					// expanded.
					bigPictureStyle.bigPicture(bmp).bigLargeIcon(null);
					builder.setStyle(bigPictureStyle);

					notif = builder.build();
				}
				else
				{

					final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_KEY);
					builder.setAutoCancel(true)
							.setContentTitle(intent.getCharSequenceExtra("header"))
							.setContentText(intent.getCharSequenceExtra("body"))
							.setDefaults(Notification.DEFAULT_ALL)
							.setPriority(Notification.PRIORITY_DEFAULT)
							.setSmallIcon(iconId)
							.setContentIntent(pendingIntent);

					notif = builder.build();
				}

				// Called before posting, with the "local" source, the userInfo extra, which is
				// null when none was scheduled, and the current time in seconds.
				NotificationCloseReceiver.handleNotificationContent(context, "local", intent.getStringExtra("userInfo"), System.currentTimeMillis() / 1000L);

				try
				{
					// Without an id extra the notification is posted under id 1.
					notificationMgr.notify(intent.getIntExtra("id", 1), notif);
				}
				catch (final SecurityException ex)
				{
					ex.printStackTrace();
				}
			}
			catch (final Exception ex)
			{
				// Any other failure while building or posting is printed and the broadcast ends
				// without a notification.
				ex.printStackTrace();
			}
		}
	}
}

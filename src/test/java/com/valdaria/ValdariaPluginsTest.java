/*
 * Robolectric tests for the Unity-facing plug-ins, checked through shadows rather than a device:
 * NotificationController's immediate, scheduled and cancelled notifications against the shadow
 * NotificationManager and AlarmManager, PrintHelloWorld's toast, and InAppUpdateService's store
 * check. Work handed to the main thread or to a broadcast happens only when a test idles the main
 * looper, so each check follows that idle. The update test steers the stub store through a system
 * property and reads a static field, and tearDown resets both.
 */
package com.valdaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.obvovel.gcs.Utils;
import com.unity3d.player.UnityPlayerActivity;
import com.valdaria.inappupdatelib.InAppUpdateService;
import com.valdaria.unitynotificationplugin.NotificationController;
import com.valdaria.unitynotificationplugin.PrintHelloWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ValdariaPluginsTest {
    private Application context;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Both are static, so without this reset a store version or a started update from one test
        // would carry into the next; -1 is what the update test reads as no flow started.
        System.clearProperty(AppUpdateManager.STORE_VERSION_PROPERTY);
        AppUpdateManager.startedUpdateType = -1;
    }

    private int metaIcon() throws Exception {
        // 128 is PackageManager.GET_META_DATA, without which metaData is null; getInt gives 0 when
        // the entry is absent.
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), 128)
                .metaData.getInt("com.obvovel.gcs.notification_action_icon");
    }

    @Test
    public void showNotificationPostsToTheChannelGcsCreatesWithManifestIconAndReplacesSameId() throws Exception {
        // Utils gets a set-up activity before any notification is shown, and OnDestroy sits in
        // finally so a failed assertion does not leave that state for later tests.
        Utils.OnCreate(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        try {
            NotificationController.ShowNotification(context, "Title", "First", 7, 0);
            NotificationController.ShowNotification(context, "Title", "Second", 7, 0);

            // Both calls use id 7, so the second replaces the first: one notification remains,
            // carrying "Second".
            assertEquals(1, shadowOf(notifications).size());
            Notification posted = shadowOf(notifications).getNotification(7);
            assertEquals("Second", shadowOf(posted).getContentText());
            assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));
            // Guards against a missing manifest entry, where both sides of the icon check below
            // would be 0 and it would pass for nothing.
            assertTrue(metaIcon() != 0);
            assertEquals(metaIcon(), posted.getSmallIcon().getResId());
        } finally {
            Utils.OnDestroy();
        }
    }

    @Test
    public void pendingNotificationIsPostedByThePublisherWhenTheAlarmFires() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationController.ShowPendingNotification(context, "Later", "Come back", 3, 0, 60);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The last argument, 60, must put the alarm more than 50 000 ms ahead; the margin allows
        // for time spent between scheduling and this check.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50_000);
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // Sending the PendingIntent only queues its delivery; idling the main looper runs the
        // publisher that posts notification 3.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(notifications).getNotification(3);
        assertEquals("Later", shadowOf(posted).getContentTitle());
        assertEquals("Come back", shadowOf(posted).getContentText());
        assertEquals(metaIcon(), posted.getSmallIcon().getResId());
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Cancelling id 3 must remove the alarm itself, leaving none scheduled.
        NotificationController.CancelPendingNotification(context, 3);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void cancelRemovesOneAndCancelAllRemovesTheRest() {
        NotificationController.ShowNotification(context, "A", "a", 1, 0);
        NotificationController.ShowNotification(context, "B", "b", 2, 0);
        NotificationController.ShowNotification(context, "C", "c", 3, 0);

        // Removing id 2 leaves ids 1 and 3, hence a size of 2.
        NotificationController.CancelNotification(context, 2);
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals(2, shadowOf(notifications).size());

        NotificationController.CancelAllNotifications(context);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void helloToastShowsTheText() {
        PrintHelloWorld.ShowHelloToast(context, "Hello from the plug-in");
        assertEquals("Hello from the plug-in", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void processUpdateStartsImmediateFlowOnlyWhenTheStoreHasANewerVersion() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Counts callbacks across all three checks, so 1, 2 and 3 show the callback ran exactly
        // once per processUpdate, whatever the store answered.
        AtomicInteger next = new AtomicInteger();

        InAppUpdateService.processUpdate(activity, next::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, next.get());
        assertEquals(-1, AppUpdateManager.startedUpdateType);

        // The stub store now reports 509, taken here as newer than the installed app, so an
        // immediate update starts while the callback still runs and the activity stays open.
        System.setProperty(AppUpdateManager.STORE_VERSION_PROPERTY, "509");
        InAppUpdateService.processUpdate(activity, next::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, next.get());
        assertEquals(AppUpdateType.IMMEDIATE, AppUpdateManager.startedUpdateType);
        assertFalse(activity.isFinishing());

        // Offline the lookup fails, and the game goes on all the same.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InAppUpdateService.processUpdate(activity, next::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        // Reaching 3 shows the failed lookup still calls back exactly once.
        assertEquals(3, next.get());
    }
}

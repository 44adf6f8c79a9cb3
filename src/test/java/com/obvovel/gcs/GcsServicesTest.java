/*
 * Exercises the plug-in's Utils, NotificationService and LocalNotifications on Robolectric's
 * Android shadows. The tests use a GameServer that serves files from a temporary folder, and
 * ShadowGcsUtils, which records calls to the engine's natives as Call entries with a name and
 * arguments. setUp resets the plug-ins' statics and runs Utils.OnCreate, so each test starts like
 * a fresh process; tearDown undoes this. Asynchronous work is checked by polling: await keeps
 * idling the main looper until the named native has been called the expected number of times.
 * ShadowGcsUtils.onCall lets a test act from inside an engine call, as the cancel and runnable
 * tests do.
 */
package com.obvovel.gcs;

import static engine.ShadowGcsUtils.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import gameserver.GameServer;
import engine.ShadowGcsUtils;
import engine.ShadowGcsUtils.Call;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class GcsServicesTest {
    /**
     * Holds the folder the server's files are written to; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UnityPlayerActivity activity;
    private NotificationManager notifications;
    private GameServer server;
    private File served;

    @Before
    public void setUp() throws Exception {
        // calls is static and keeps every earlier test's engine calls unless it is cleared.
        ShadowGcsUtils.calls.clear();
        // The plug-ins' static state outlives a test: start each one as a fresh process would.
        setStatic(Utils.class, "downloadsCancelled", false);
        // Cleared so that OnCreate starts the engine again; the first test shows that a repeated
        // OnCreate with no OnDestroy in between does not.
        setStatic(Utils.class, "gcsInitialized", false);
        // Otherwise a deep link held over from an earlier test would reach CheckDeepLinkUrl on the
        // next OnInit.
        setStatic(Utils.class, "pendingDeeplinkUrl", null);
        setStatic(Utils.class, "runnableHandler", null);
        // Makes LocalNotifications be built anew, as the local notification test also does to act
        // as a new process.
        setStatic(LocalNotifications.class, "instance", null);
        // A lost network makes downloads fail with code 1, so every test starts connected.
        Utils.NetworkChangeReceiver.connected = true;
        served = folder.newFolder("served");
        // The server has no configuration file; files written to served can be downloaded under
        // server.url.
        server = new GameServer(null, "key", served);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Utils.OnCreate(activity);
        // Lets the work OnCreate posts to the main looper finish before a test starts.
        idle();
    }

    @After
    public void tearDown() {
        // A hook left in place would act inside later tests' engine calls.
        ShadowGcsUtils.onCall = null;
        Utils.OnDestroy();
        server.close();
    }

    /**
     * Atomic fields are set through their contents rather than replaced. A static final field
     * cannot be written by reflection even with setAccessible, and code that holds the atomic
     * object keeps seeing the reset value. Any other field is assigned directly.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object held = field.get(null);
        if (held instanceof AtomicBoolean)
            ((AtomicBoolean) held).set((Boolean) value);
        else if (held instanceof AtomicReference)
            ((AtomicReference<Object>) held).set(value);
        else
            field.set(null, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the engine has received count calls of the named native. */
    private static List<Call> await(String name, int count) throws InterruptedException {
        // Twenty seconds is longer than the 15 s host-lookup retry window that the failure test
        // waits through.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (calls(name).size() < count && System.nanoTime() < deadline) {
            Thread.sleep(5);
            idle();
        }
        // The count must match exactly, so extra calls fail as well; the message lists every
        // recorded call.
        assertEquals(calls.toString(), count, calls(name).size());
        return calls(name);
    }

    /** A push action call as "message/action/local". */
    private static String action(Call call) {
        // The message arrives as UTF-8 bytes and is followed by the action and the local flag.
        return new String((byte[]) call.args[0], StandardCharsets.UTF_8) + "/" + call.args[1] + "/" + call.args[2];
    }

    private static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments come as key, value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return bundle;
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31 + i / 256);
        Files.write(new File(served, name).toPath(), data);
        return data;
    }

    private int metaInt(String key) throws Exception {
        // 128 is PackageManager.GET_META_DATA, without which metaData is not filled.
        return activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 128).metaData.getInt(key);
    }

    /** The pending actions the engine gets from CheckPushNotificationActions, as "message/action/local". */
    private List<String> pushActions() throws InterruptedException {
        // calls keeps earlier deliveries, so only the ones after this point are returned.
        int before = calls("OnPushNotificationAction").size();
        Utils.CheckPushNotificationActions();
        idle();
        List<String> delivered = new ArrayList<>();
        for (Call call : calls("OnPushNotificationAction").subList(before, calls("OnPushNotificationAction").size()))
            delivered.add(action(call));
        return delivered;
    }

    @Test
    public void onCreateStartsTheEngineOnceAndRestartsWithARunnableHandlerAfterOnDestroy() throws Exception {
        // The OnCreate in setUp started the engine once with this activity, and a repeated
        // OnCreate does not start it again.
        assertEquals(1, calls("Init").size());
        assertSame(activity, calls("Init").get(0).args[0]);
        // The notification channel is created with its name and description.
        assertEquals("Game notifications", notifications.getNotificationChannel("gcs_notifications").getName());
        assertEquals("News and reminders from the game", notifications.getNotificationChannel("gcs_notifications").getDescription());
        Utils.OnCreate(activity);
        assertEquals(1, calls("Init").size());

        // OnDestroy clears the package name, and the next OnCreate starts the engine again.
        Utils.OnDestroy();
        assertEquals("", Utils.GetPackageName());
        Bundle tap = new Bundle();
        tap.putString("message", "{\"gift\":1}");
        Intent launch = new Intent("claim").setData(Uri.parse("game://gift")).putExtra("notification", tap);
        // This launch intent carries a tapped notification under "notification" and a deep link in
        // its data.
        UnityPlayerActivity second = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
        // A manifest without meta-data starts all the same.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        List<Runnable> queued = new ArrayList<>();
        // queued::add serves as the runnable handler, so the runnables given to it run only when
        // the test runs them.
        Utils.OnCreate(second, queued::add);
        idle();
        assertEquals(2, calls("Init").size());
        assertSame(second, calls("Init").get(1).args[0]);

        // Nothing reaches the engine here. The single runnable queued by now delivers the launch
        // tap, with the intent's action, when it is run.
        assertTrue(pushActions().isEmpty());
        assertEquals(1, queued.size());
        queued.get(0).run();
        assertEquals("{\"gift\":1}/claim/false", action(calls("OnPushNotificationAction").get(0)));
        // The deep link from the launch intent is held until OnInit.
        assertTrue(calls("CheckDeepLinkUrl").isEmpty());
        Utils.OnInit();
        assertEquals("[CheckDeepLinkUrl(game://gift)]", calls("CheckDeepLinkUrl").toString());
    }

    @Test
    public void onNewIntentStoresTapsCancelsTheirNotificationAndHoldsOnlyTheLatestDeepLinkUntilOnInit() throws Exception {
        // Posts notification 5 with the channel and icon the plug-in uses.
        notifications.notify(5, new Notification.Builder(activity, "gcs_notifications").setSmallIcon(metaInt("com.obvovel.gcs.notification_icon")).build());
        Bundle tap = bundle("message", "daily");
        tap.putInt("id", 5);
        // A tap that carries id 5 cancels that notification. The second intent has no action and
        // stores nothing.
        Utils.OnNewIntent(new Intent("open").putExtra("notification", tap));
        Utils.OnNewIntent(new Intent().putExtra("notification", bundle("message", "no action")));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(List.of("daily/open/false"), pushActions());
        // Delivered actions are removed, so a second check finds none.
        assertTrue(pushActions().isEmpty());

        // Only the latest deep link before OnInit is kept. A second OnInit adds nothing, and a
        // link that arrives after OnInit goes straight to the engine.
        Utils.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://first")));
        Utils.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://second")));
        assertTrue(calls("CheckDeepLinkUrl").isEmpty());
        Utils.OnInit();
        Utils.OnInit();
        Utils.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://third")));
        assertEquals("[CheckDeepLinkUrl(game://second), CheckDeepLinkUrl(game://third)]", calls("CheckDeepLinkUrl").toString());
    }

    @Test
    public void openUrlStartsAViewerAndCanOpenUrlAsksThePackageManager() {
        Utils.OpenUrl("https://example.com/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/help", started.getDataString());

        // CanOpenUrl stays false until the package manager resolves some activity for the view
        // intent.
        assertFalse(Utils.CanOpenUrl("market://details?id=x"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.store";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")), store);
        assertTrue(Utils.CanOpenUrl("market://details?id=x"));
    }

    @Test
    public void cacheKeepsValuesUntilRemoved() {
        // A missing key reads as an empty string, and so does a key after RemoveCache.
        assertEquals("", Utils.LoadCache("save"));
        Utils.SaveCache("save", "{\"level\":3}");
        assertEquals("{\"level\":3}", Utils.LoadCache("save"));
        Utils.RemoveCache("save");
        assertEquals("", Utils.LoadCache("save"));
    }

    @Test
    public void deviceAndAppInfoComeFromThePackageTheSystemAndPlayServices() throws Exception {
        assertEquals("6.1.0", Utils.GetVersion());
        assertEquals(508, Utils.GetBuild());
        assertEquals(activity.getPackageName(), Utils.GetPackageName());
        assertEquals(Locale.getDefault().getLanguage(), Utils.GetDeviceLanguage());

        // The network country ISO is upper-cased. When it is empty, the default locale's country
        // is used instead.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        assertEquals("DE", Utils.GetDeviceRegion());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("");
        assertEquals(Locale.getDefault().getCountry().toUpperCase(), Utils.GetDeviceRegion());

        // The Android ID also serves as the device identifier.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", Utils.GetAndroidID());
        assertEquals("a1b2c3", Utils.GetDeviceIdentifier());

        byte[] certificate = {1, 2, 3, 4};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
        // The certificate hash is the Base64 of the SHA-1 of the signing certificate's bytes.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.NO_WRAP),
                Utils.GetCertificateHash());

        String root = Utils.GetPathToRootFolder();
        // The root folder path ends with a slash, so relative paths are appended to it directly.
        assertTrue(root.endsWith("/") && new File(root).isDirectory());
        // The stats are 1000 blocks, 300 free and 250 available. The reported free space uses the
        // available count: 250 times the block size.
        ShadowStatFs.registerStats(root, 1000, 300, 250);
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, Utils.GetFreeSpaceOnDevice());

        long upTime = Utils.GetUpTime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Up time follows SystemClock, so advancing the clock by 3 s adds 3000 ms.
        assertEquals(upTime + 3000, Utils.GetUpTime());

        long deadline = System.nanoTime() + 5_000_000_000L;
        // The advertiser and app set IDs are fetched in the background, and both must appear
        // within 5 s.
        while ((Utils.GetAdvertiserID().isEmpty() || Utils.GetAppSetID().isEmpty()) && System.nanoTime() < deadline) {
            Thread.sleep(5);
            idle();
        }
        assertFalse(Utils.GetAdvertiserID().isEmpty() || Utils.GetAppSetID().isEmpty());
    }

    @Test
    public void downloadResumesFromItsTmpWithARangeRequestReportingProgressThenFinish() throws Exception {
        byte[] data = serve("pack.bin", 20000);
        String dir = Utils.GetPathToRootFolder() + "dlc";
        // MakeDir returns true only when it creates the folder.
        assertTrue(Utils.MakeDir(dir));
        assertFalse(Utils.MakeDir(dir));
        // The first 5000 bytes already sit in the .tmp file, as they would after an interrupted
        // download.
        Files.write(new File(dir, "pack.bin.tmp").toPath(), java.util.Arrays.copyOf(data, 5000));

        // The values 77 and 3 come back as the first two arguments of every callback for this
        // download.
        Utils.DownloadFile(77L, server.url("/pack.bin"), "dlc/pack.bin", "player-1", 10, 3);
        assertEquals("[OnFinish(77, 3)]", await("OnFinish", 1).toString());

        assertArrayEquals(data, Files.readAllBytes(new File(dir, "pack.bin").toPath()));
        assertFalse(new File(dir, "pack.bin.tmp").exists());
        List<Call> progress = calls("OnRegisterProgress");
        // Progress counts the resumed bytes: the first report is past 5000, and the last one gives
        // 20000 of 20000.
        assertTrue((Long) progress.get(0).args[2] > 5000 && (Long) progress.get(0).args[2] < 20000);
        assertEquals("OnRegisterProgress(77, 3, 20000, 20000)", progress.get(progress.size() - 1).toString());
        assertTrue(calls("OnFail").isEmpty());
        // OnFinish comes after every progress report.
        assertEquals("OnFinish", calls.get(calls.size() - 1).name);

        // A server that ignores Range sends the whole file again, which replaces the .tmp.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            // Always answers 200 with the whole body, whatever Range asks for.
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        plain.start();
        try {
            Files.write(new File(dir, "again.bin.tmp").toPath(), java.util.Arrays.copyOf(data, 5000));
            Utils.DownloadFile(77L, "http://127.0.0.1:" + plain.getAddress().getPort() + "/again.bin", "dlc/again.bin", "p", 10, 4);
            await("OnFinish", 2);
            // The result is the served file, not the old 5000 bytes followed by it.
            assertArrayEquals(data, Files.readAllBytes(new File(dir, "again.bin").toPath()));
            assertEquals("OnRegisterProgress(77, 4, 20000, 20000)", calls("OnRegisterProgress").get(calls("OnRegisterProgress").size() - 1).toString());
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void downloadFailuresReportTheirCodes() throws Exception {
        Utils.DownloadFile(1L, server.url("/missing.bin"), "dlc/missing.bin", "p", 10, 11);
        Utils.DownloadFile(1L, "http://no-such-host.invalid/pack.bin", "dlc/host.bin", "p", 10, 12);
        // A file the server lacks fails with code 5 and leaves no file behind.
        assertEquals("[OnFail(1, 11, 5)]", await("OnFail", 1).toString());
        // Host lookups are retried for the 15 s retry window, then reported as unresolved.
        assertEquals("OnFail(1, 12, 4)", await("OnFail", 2).get(1).toString());
        assertFalse(new File(Utils.GetPathToRootFolder(), "dlc/missing.bin").exists());
    }

    @Test
    public void cancelDownloadsLeavesARunningDownloadUnfinishedAndLaterOnesReportNothing() throws Exception {
        serve("pack.bin", 65536);
        // The engine cancels once half the file has come.
        CountDownLatch cancelled = new CountDownLatch(1);
        // onCall runs inside the engine call, so the cancel is made from the progress callback
        // itself once at least 32768 bytes have come.
        ShadowGcsUtils.onCall = call -> {
            if (call.name.equals("OnRegisterProgress") && (long) call.args[2] >= 32768) {
                Utils.CancelDownloads();
                cancelled.countDown();
            }
        };
        Utils.DownloadFile(5L, server.url("/pack.bin"), "pack.bin", "p", 10, 1);
        assertTrue(cancelled.await(10, TimeUnit.SECONDS));
        // These downloads start after the cancel and must report neither OnFinish nor OnFail.
        Utils.DownloadFile(5L, server.url("/pack.bin"), "pack.bin", "p", 10, 2);
        Utils.DownloadFile(5L, server.url("/missing.bin"), "missing.bin", "p", 10, 3);
        // A connection check still reports after CancelDownloads. Once it has, 200 ms more leaves
        // time for any late finish or fail callback.
        Utils.CheckInternetConnection(new String[]{server.url("/pack.bin")}, 1);
        await("OnInternetConnectionCheck", 1);
        Thread.sleep(200);
        idle();
        assertTrue(calls.toString(), calls("OnFinish").isEmpty() && calls("OnFail").isEmpty());
        // The cancelled download is left as a .tmp file holding at least half the file and is
        // never renamed to its final name.
        assertFalse(new File(Utils.GetPathToRootFolder(), "pack.bin").exists());
        long partial = new File(Utils.GetPathToRootFolder(), "pack.bin.tmp").length();
        assertTrue(String.valueOf(partial), partial >= 32768 && partial < 65536);
    }

    @Test
    public void fileHashesAreMd5UnderTheirIdAndDataHashIsSha1() throws Exception {
        File file = new File(Utils.GetPathToRootFolder(), "hash/a.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        // This is the MD5 of "hello"; a missing file gives an empty string.
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.GetFileHash("hash/a.bin"));
        assertEquals("", Utils.GetFileHash("hash/none.bin"));
        int first = Utils.GetFileHashAsync("hash/a.bin");
        int second = Utils.GetFileHashAsync("hash/none.bin");
        // Async ids are consecutive. Results may arrive in either order, so they are matched by
        // id.
        assertEquals(first + 1, second);
        await("OnCalculatedHash", 2);
        List<String> results = new ArrayList<>();
        for (Call call : calls("OnCalculatedHash"))
            results.add(call.toString());
        assertTrue(results.toString(), results.contains("OnCalculatedHash(" + first + ", 5d41402abc4b2a76b9719d911017c592)"));
        assertTrue(results.toString(), results.contains("OnCalculatedHash(" + second + ", )"));

        // These are the SHA-1 of "abc" and of no bytes, as lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.GetDataHash("abc".getBytes(StandardCharsets.UTF_8)));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Utils.GetDataHash(new byte[0]));
    }

    @Test
    public void connectivityIsReportedAndALostNetworkTurnsFailuresIntoNoInternet() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.IsConnectedToInternet());
        // The network types are 2 for Wi-Fi, 3 for mobile and 1 with no active network.
        assertEquals(2, Utils.GetNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(3, Utils.GetNetworkType());

        serve("ping", 2);
        // The two checks differ only in their count. They must give one true and one false result,
        // in either order.
        Utils.CheckInternetConnection(new String[]{server.url("/missing"), server.url("/ping")}, 2);
        Utils.CheckInternetConnection(new String[]{server.url("/missing"), server.url("/ping")}, 1);
        List<Call> checks = await("OnInternetConnectionCheck", 2);
        assertTrue(checks.toString().contains("(true)") && checks.toString().contains("(false)"));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Utils.IsConnectedToInternet());
        assertEquals(1, Utils.GetNetworkType());
        // The broadcast reports the lost network to the engine.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, await("OnInternetDisconnected", 1).size());
        Utils.DownloadFile(9L, server.url("/missing.bin"), "m.bin", "p", 10, 4);
        // With no network, a missing file fails with code 1 instead of the 5 it gives when
        // connected.
        assertEquals("[OnFail(9, 4, 1)]", await("OnFail", 1).toString());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, await("OnInternetConnected", 1).size());
        // Reconnecting sets connected again.
        assertTrue(Utils.NetworkChangeReceiver.connected);
    }

    @Test
    public void postRunnableRunsAfterItsDelayAndRemoveRunnableDropsAPendingOneOrWaitsForARunningOne() throws Exception {
        Utils.PostRunnable(500);
        // The engine runs only once the full 500 ms has passed; the real sleep shows that nothing
        // runs early.
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        Thread.sleep(50);
        assertTrue(calls("OnRunnable").isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        await("OnRunnable", 1);

        Utils.PostRunnable(500);
        // RemoveRunnable(false) drops the pending 500 ms run: after 1000 ms only one more run has
        // come, where keeping it would have made two.
        Utils.RemoveRunnable(false);
        Utils.PostRunnable(1000);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        await("OnRunnable", 2);
        // With nothing pending, RemoveRunnable(true) returns, and no run follows.
        Utils.RemoveRunnable(true);
        Thread.sleep(50);
        assertEquals(2, calls("OnRunnable").size());

        // With true, a run in progress is waited for.
        AtomicBoolean ended = new AtomicBoolean();
        // The run parks for 800 ms inside the engine call before setting ended, so ended is true
        // only if RemoveRunnable(true) waited for it.
        ShadowGcsUtils.onCall = call -> {
            if (call.name.equals("OnRunnable")) {
                LockSupport.parkNanos(800_000_000L);
                ended.set(true);
            }
        };
        Utils.PostRunnable(0);
        await("OnRunnable", 3);
        Utils.RemoveRunnable(true);
        assertTrue(ended.get());
    }

    @Test
    public void bodylessPushIsStoredAndAFullOneIsShownWithItsButtonsAndLayout() throws Exception {
        // A message that lacks a title or a body is not shown. It is stored for the engine
        // instead, with action default when none is given.
        NotificationService.onMessageReceived(bundle("message", "{\"coins\":5}", "action", "reward", "title", "No body"), activity);
        NotificationService.onMessageReceived(bundle("message", "plain", "body", "No title"), activity);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(List.of("{\"coins\":5}/reward/false", "plain/default/false"), pushActions());

        Bundle data = bundle("message", "{\"event\":7}", "title", "Event", "body", "The summer event starts now",
                "btns", "[{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":60},{\"title\":\"Dismiss\"},"
                        + "{\"title\":\"Go\",\"id\":\"event\"},{\"title\":\"Site\",\"id\":\"https://example.com/e\"}]");
        NotificationService.onMessageReceived(data, activity);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Event", shadowOf(shown).getContentTitle());
        assertEquals("The summer event starts now", shadowOf(shown).getContentText());
        assertEquals("gcs_notifications", shown.getChannelId());
        assertEquals(metaInt("com.obvovel.gcs.notification_icon"), shown.getSmallIcon().getResId());
        // A shown message uses the big text layout. Tapping it opens the game activity with action
        // default and the message in its notification bundle.
        assertEquals("android.app.Notification$BigTextStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("default", open.getAction());
        assertEquals("{\"event\":7}", open.getBundleExtra("notification").getString("message"));

        // Each button becomes one action: a delay makes a snooze button, no id makes a close
        // button, a plain id becomes the intent's action and a URL id becomes its data.
        assertEquals(4, shown.actions.length);
        assertEquals("Later", shown.actions[0].title);
        assertEquals(metaInt("com.obvovel.gcs.notification_action_icon"), shown.actions[0].getIcon().getResId());
        assertEquals(NotificationService.ACTION_SNOOZE, shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(NotificationService.ACTION_CLOSE, shadowOf(shown.actions[1].actionIntent).getSavedIntent().getAction());
        assertEquals("event", shadowOf(shown.actions[2].actionIntent).getSavedIntent().getAction());
        assertEquals("https://example.com/e", shadowOf(shown.actions[3].actionIntent).getSavedIntent().getDataString());

        // A newer message leaves the older notification's intents as they were.
        NotificationService.onMessageReceived(bundle("message", "{\"event\":8}", "title", "Next", "body", "Another"), activity);
        assertEquals(2, shadowOf(notifications).size());
        assertEquals("{\"event\":7}", shadowOf(shown.contentIntent).getSavedIntent().getBundleExtra("notification").getString("message"));

        // A picture is shown big only when the layout asks for it, or for a short body with AUTO.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/notification_icon.png").toPath());
        // The icon is read relative to the working directory, so the test must run from the module
        // folder.
        Files.write(new File(served, "pic.png").toPath(), png);
        // Each row gives the layout, the body and the expected style: "picture" always gives a big
        // picture, "auto" does so only for a short body, and an unknown value falls back to big
        // text.
        String[][] layouts = {{"picture", "A long body that would not fit", "BigPictureStyle"},
                {"auto", "Short", "BigPictureStyle"}, {"auto", "A long body that would not fit", "BigTextStyle"},
                {"unknown", "Short", "BigTextStyle"}};
        for (String[] layout : layouts) {
            // Cleared so that get(0) is the notification from this round.
            notifications.cancelAll();
            NotificationService.onMessageReceived(bundle("message", "m", "title", "Pic", "body", layout[1],
                    "layout_priority", layout[0], "url", server.url("/pic.png")), activity);
            assertEquals(layout[0], "android.app.Notification$" + layout[2],
                    shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEMPLATE));
        }
    }

    @Test
    public void closeStoresTheActionSnoozeShowsTheMessageAgainAfterItsDelay() throws Exception {
        Bundle data = bundle("message", "{\"chest\":1}", "title", "Chest", "body", "Your chest is ready",
                "btns", "[{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":60},{\"title\":\"Dismiss\"}]");
        NotificationService.onMessageReceived(data, activity);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);

        // The Dismiss button closes the notification and stores a close action.
        shown.actions[1].actionIntent.send();
        idle();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(List.of("{\"chest\":1}/close/false"), pushActions());

        NotificationService.onMessageReceived(data, activity);
        shown = shadowOf(notifications).getAllNotifications().get(0);
        // Swiping the notification away, through its delete intent, stores the same close action.
        shown.deleteIntent.send();
        idle();
        assertEquals(List.of("{\"chest\":1}/close/false"), pushActions());

        NotificationService.onMessageReceived(data, activity);
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        idle();
        assertEquals(0, shadowOf(notifications).size());
        // Snooze removes the notification and shows it again, buttons included, after the button's
        // 60 s delay on the main looper, without storing any action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(0, shadowOf(notifications).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification again = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your chest is ready", shadowOf(again).getContentText());
        assertEquals(2, again.actions.length);
        assertTrue(pushActions().isEmpty());
    }

    @Test
    public void localNotificationAlarmsShowTheNotificationRecordItAndAreDismissedTogether() throws Exception {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        Utils.ScheduleLocalNotification("Come back!", 60);
        Utils.ScheduleLocalNotification("Energy full", "Play now", "", 120, "{\"energy\":1}");
        // A new process goes on after the stored alarms: ids stay apart and all are dismissed together.
        setStatic(LocalNotifications.class, "instance", null);
        Utils.ScheduleLocalNotification("Third", 180);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(3, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).peekNextScheduledAlarm();
        // The 60 s alarm fires first, within 5 s of now plus 60000 ms.
        assertTrue(Math.abs(first.getTriggerAtMs() - now - 60_000) < 5_000);

        first.operation.send();
        idle();
        // Notification ids count from 1 in schedule order, so the first alarm shows id 1.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Come back!", shadowOf(shown).getContentText());
        assertEquals(metaInt("com.obvovel.gcs.notification_icon"), shown.getSmallIcon().getResId());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // A local notification scheduled without a message stores no action when it is shown.
        assertTrue(pushActions().isEmpty());

        // Fires the 120 s and 180 s alarms. The one scheduled after the reset gets id 3 rather
        // than starting again at 1.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
            if (alarm.getTriggerAtMs() - now > 100_000)
                alarm.operation.send();
        idle();
        assertEquals("Energy full", shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());
        assertEquals("Third", shadowOf(shadowOf(notifications).getNotification(3)).getContentText());
        // Only the notification scheduled with a message stores an action, and that action is
        // marked local.
        assertEquals(List.of("{\"energy\":1}/local/true"), pushActions());

        Utils.DismissAllLocalNotifications();
        // Dismissing cancels every alarm, including those from before the reset, and every shown
        // notification.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
        Utils.ScheduleLocalNotification("After", 30);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Utils.DismissAllLocalNotifications();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void playIntegrityTokenCarriesTheHashedNonce() throws Exception {
        Utils.InitGooglePlayIntegrity("session-42");
        String token = (String) await("OnGooglePlayIntegrityToken", 1).get(0).args[0];
        // The token's second dot-separated part is URL-safe Base64 JSON.
        JSONObject payload = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        JSONObject details = payload.getJSONObject("requestDetails");
        String hexHash = Utils.GetDataHash("session-42".getBytes(StandardCharsets.UTF_8));
        // The nonce is the Base64 of the hex SHA-1 of the session string, which is what
        // GetDataHash computes.
        assertEquals(hexHash, new String(Base64.decode(details.getString("nonce"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(activity.getPackageName(), details.getString("requestPackageName"));
    }
}

/*
 * Connects an Android activity to native code: static methods answer native queries about the
 * device, the app and storage, and methods declared native carry results back. OnCreate must run
 * first, because it stores the activity that most other methods check, starts a background handler
 * thread, registers a connectivity receiver, starts the identifier and attribution lookups, then
 * calls Init and replays the launch intent through OnNewIntent. Downloads and connection checks
 * share a four-thread pool; they report progress from the worker and post finish or failure
 * through RunOnMainThread. Notification taps wait as JSON in shared preferences until
 * CheckPushNotificationActions drains them, and deep links wait in pendingDeeplinkUrl until
 * OnInit.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the class serves one activity at a time; OnDestroy clears the stored
 * activity, which lets OnCreate run its setup again.
 */
@SuppressWarnings("unused")
public class Utils {

    private static final String TAG = "GCSUtils";

    /**
     * DLC error: lack of disk space
     */
    private static final int DLC_ERROR_NOT_ENOUGH_SPACE = 0;

    /**
     * DLC error: no Internet connection
     */
    private static final int DLC_ERROR_NO_INTERNET_CONNECTION = 1;

    /**
     * DLC error: timeout
     */
    private static final int DLC_ERROR_TIMEOUT = 2;

    /**
     * DLC error: cannot connect
     */
    private static final int DLC_ERROR_CANNOT_CONNECT = 3;

    /**
     * DLC error: could not resolve host
     */
    private static final int DLC_ERROR_UNRESOLVED_HOST = 4;

    /**
     * DLC error: unknown error
     */
    private static final int DLC_ERROR_UNKNOWN = 5;

    /**
     * Request error: no Internet connection
     */
    private static final int REQUEST_ERROR_NO_INTERNET_CONNECTION = 9;

    /**
     * The download loop keeps retrying only while less than this much time has passed since the
     * start or since the last chunk written, so a download that keeps making progress never runs
     * out of window.
     */
    private static final int DOWNLOAD_RETRY_TIMEOUT = 15000; // 15 seconds
    /**
     * Applied to every download connection; running past either timeout surfaces as
     * SocketTimeoutException, which DownloadFile reports as DLC_ERROR_TIMEOUT with no retry.
     */
    private static final int CONNECTION_CONNECT_TIMEOUT = 10000; // 10 seconds
    private static final int CONNECTION_READ_TIMEOUT = 20000; // 20 seconds

    /**
     * Return values of GetNetworkType; NOT_CONNECTED is also the answer given before OnCreate.
     */
    private static final int NETWORK_TYPE_NOT_CONNECTED = 1;
    private static final int NETWORK_TYPE_WIFI = 2;
    private static final int NETWORK_TYPE_MOBILE = 3;
    private static final int NETWORK_TYPE_OTHER = 4;

    /**
     * Set only by CancelDownloads and never reset in this class, so after a cancel every running,
     * queued or later DownloadFile stops without reporting anything.
     */
    private static AtomicBoolean downloadsCancelled = new AtomicBoolean(false);
    /**
     * Source of GetFileHashAsync ids; it is incremented before use, so the first id handed out is
     * 1, the next 2, and so on.
     */
    private static int dlcCheckIndex = 0;

    /**
     * Looper thread created in OnCreate; PostRunnable posts to its handler, so OnRunnable runs off
     * the UI thread.
     */
    private static HandlerThread handlerThread = null;
    private static Handler handler = null;
    /**
     * Last task posted by PostRunnable; the Thread object is never started, it only serves as the
     * Runnable given to the handler and as the lock RemoveRunnable waits on.
     */
    private static Thread runnable;
    /**
     * True from posting until the task starts running, which tells RemoveRunnable whether removing
     * the callback from the handler can still prevent the run.
     */
    private static boolean isPendingRunnable;

    /**
     * Shared by DownloadFile and CheckInternetConnection, so at most four of those tasks run at
     * once and the rest wait in the queue.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(4);
    /**
     * A separate pool, so hashing files never waits behind long downloads.
     */
    private static final ExecutorService fileHashExecutorService = Executors.newFixedThreadPool(4);

    /**
     * Non-null only between OnCreate and OnDestroy; most methods check it and return a neutral
     * value such as "", false or -1 when it is null.
     */
    protected static Activity activity;
    private static NetworkChangeReceiver networkChangeReceiver = null;

    /**
     * Lets the host choose where main-thread callbacks run; when one is set, RunOnMainThread hands
     * runnables to it instead of runOnUiThread.
     */
    public interface RunnableHandler { void handle(Runnable runnable); }
    private static RunnableHandler runnableHandler = null;

    /**
     * These start as null, are set to "" by OnCreate and later to the fetched value, so the
     * getters return null before OnCreate and "" until a lookup succeeds or after it fails.
     */
    static private final AtomicReference<String> appSetId     = new AtomicReference<>();
    static private final AtomicReference<String> advertiserId = new AtomicReference<>();
    static private final AtomicReference<String> adjustAttribution = new AtomicReference<>();

    /**
     * Set by OnInit; until then deep links are parked in pendingDeeplinkUrl rather than passed to
     * CheckDeepLinkUrl.
     */
    static private final AtomicBoolean gcsInitialized = new AtomicBoolean(false);
    /**
     * Holds a single link, so a second link arriving before OnInit replaces the first.
     */
    static private final AtomicReference<String> pendingDeeplinkUrl = new AtomicReference<>(null);

    /**
     * Makes GetAdjustData5x register its listeners only on the first call; later polling calls
     * just inspect the two states.
     */
    static private boolean adjustDataRequested = false;
    static private final short ADJUST_DATA_STATE_RETRIEVING = 0;
    static private final short ADJUST_DATA_STATE_SUCCESS    = 1;
    static private final short ADJUST_DATA_STATE_FAILURE    = 2;
    /**
     * Written by the listener callbacks and read by the polling thread in FetchAdjustData, which
     * is why both states are volatile.
     */
    static private volatile short adjustAttributionRetrievalState = ADJUST_DATA_STATE_RETRIEVING;
    static private volatile short adjustAdidRetrievalState = ADJUST_DATA_STATE_RETRIEVING;
    /**
     * Filled by the attribution listener in the same eleven-slot order GetAdjustData4x uses, with
     * slot 7 left empty for the adid.
     */
    static private final List<String> adjustAttributionFields = new ArrayList<>();
    /**
     * Zero-based slot of adid in both field lists: trackerToken is 0, clickLabel 6, adid 7,
     * costType 8.
     */
    static private final int GCS_ADJUST_ADID_INDEX = 7;
    /**
     * Written by the adid listener; only copied into the fields when adjustAdidRetrievalState is
     * SUCCESS and the value is non-null.
     */
    static private String adid = null;

    /**
     * Implemented in native code; the long listener arguments are the opaque values DownloadFile
     * received and are passed back unchanged.
     */
    public static native void Init(Activity activity);
    public static native void OnRegisterProgress(long listener, int id, long current, long total);
    public static native void OnFinish(long listener, int id);
    public static native void OnFail(long listener, int id, int code);
    /**
     * Receives the message as UTF-8 bytes and a timestamp in seconds, as
     * CheckPushNotificationActions builds them.
     */
    public static native void OnPushNotificationAction(byte[] payload, String action, boolean isLocal, long timestamp);
    public static native void OnRunnable();
    public static native void OnCalculatedHash(int id, String hash);
    public static native void SetRemoteNotificationToken(String token);
    public static native void OnInternetConnected();
    public static native void OnInternetDisconnected();
    public static native void OnInternetConnectionCheck(boolean status);
    native public static void CheckDeepLinkUrl(String url);
    native public static void OnAdjustDataReceived();
    native public static void OnGooglePlayIntegrityToken(String jwt);

    /**
     * One-time setup; a second call while an activity is stored only logs a warning. The activity
     * is stored before the fetches and OnNewIntent because each of them returns early when it is
     * null, and the handler thread exists before anything can reach PostRunnable.
     */
    public static void OnCreate(Activity activity) {
        if (Utils.activity != null) {
            Log.w(TAG, "OnCreate already called.");
            return;
        }

        // Looper thread that PostRunnable schedules OnRunnable on; OnDestroy quits it.
        handlerThread = new HandlerThread("GCSBackgroundTaskThreadHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        Utils.activity = activity;

        // Empty strings mean not yet known, so getters called before the lookups finish return ""
        // instead of null.
        appSetId.set("");
        advertiserId.set("");
        adjustAttribution.set("");

        // The advertiser and Adjust lookups run on their own threads and the app set id completes
        // through task listeners, so none of them holds up OnCreate.
        FetchAdvertiserId();
        FetchAppSetId();
        FetchAdjustData();

        // CONNECTIVITY_ACTION broadcasts keep NetworkChangeReceiver.connected current and notify
        // native code; OnDestroy unregisters this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        activity.registerReceiver(networkChangeReceiver, filter);

        // Native init gets the activity before the launch intent is processed, so a notification
        // or deep link that started the app goes through the same path as a later onNewIntent.
        Init(Utils.activity);
        OnNewIntent(Utils.activity.getIntent());

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Channels exist only from Android O; the id, name and description come from manifest
            // meta-data, and any failure, such as missing meta-data giving a null bundle, is
            // logged and skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    ApplicationInfo ai = Utils.activity.getPackageManager().getApplicationInfo(Utils.activity.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    String id = bundle.getString("com.obvovel.gcs.notification_channel_id");
                    String name = bundle.getString("com.obvovel.gcs.notification_channel_name");
                    NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
                    String description = bundle.getString("com.obvovel.gcs.notification_channel_description");
                    notificationChannel.setDescription(description);
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clears every notification of the app whenever this setup runs, on any OS version.
            notificationManager.cancelAll();
        }

        // Debug-only check run on the UI thread because it may show a dialog: when the app is
        // debuggable and meta-data names a notification activity the package manager cannot
        // resolve, an alert shows that name.
        Utils.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = Utils.activity;

                boolean isDebuggable;
                try {
                    isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                    Log.e(TAG, "Utils. Is application in debug mode:" + isDebuggable);

                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle metaData = applicationInfo.metaData;
                    // Missing meta-data or a missing key gives an empty name, which skips the
                    // check.
                    String activityNotificationName = metaData != null ? metaData.getString("com.obvovel.gcs.notification_activity", "") : "";
                    if (activityNotificationName.length() > 0 && isDebuggable) {
                        PackageManager packageManager = context.getPackageManager();
                        try {
                            ActivityInfo info = packageManager.getActivityInfo(new ComponentName(context.getApplicationContext().getPackageName(), activityNotificationName), 0);
                            Log.e(TAG, "Activity name resolved for notifications:" + info.name);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Wrong activity set for notifications");
                            alertDialog.setMessage(activityNotificationName);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the handler before OnCreate so every later RunOnMainThread uses it; the handler is
     * replaced even when OnCreate then returns early because it already ran.
     */
    public static void OnCreate(Activity activity, RunnableHandler runnableHandler)
    {
        Utils.runnableHandler = runnableHandler;
        OnCreate(activity);
    }

    /**
     * Records a tapped notification and routes a deep link. A notification bundle with both an
     * action and a message is appended to the NOTIFICATIONS array in the GCS::SHARED preferences
     * for CheckPushNotificationActions, and an id of zero or more cancels that notification. The
     * intent's data URI goes to CheckDeepLinkUrl at once after OnInit, or is parked until then.
     */
    public static void OnNewIntent(final Intent intent) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        final Bundle bundle = intent.getBundleExtra("notification");
        if (bundle != null) {
            final String action = intent.getAction();
            String  message = bundle.getString("message");
            boolean isLocal = bundle.getBoolean("local", false);
            if (action != null && message != null) {
                Context context = activity.getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
                // The "[]" default and the parse fallback below mean a missing or corrupt store
                // starts a fresh array instead of failing.
                String json = sharedPref.getString("NOTIFICATIONS", "[]");

                JSONArray array;
                try {
                    array = new JSONArray(json);
                } catch (Exception e) {
                    array = new JSONArray();
                }

                try {
                    // Entries hold only message, action and local; without a timestamp,
                    // CheckPushNotificationActions fills in the time of replay.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", message);
                    jsonObject.put("action", action);
                    jsonObject.put("local", isLocal);
                    array.put(jsonObject);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("NOTIFICATIONS", array.toString());
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The -1 default marks a missing id; only ids of 0 and above are cancelled.
            int id = bundle.getInt("id", -1);
            if (id >= 0) {
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(id);
                }
            }
        }

        Uri uri = intent.getData();
        if (uri != null) {
            String deeplink = uri.toString();
            // Clearing the parked link here stops OnInit from later sending an older link.
            if (gcsInitialized.get()) {
                pendingDeeplinkUrl.set(null);
                CheckDeepLinkUrl(deeplink);
            } else {
                pendingDeeplinkUrl.set(deeplink);
            }
        }
    }

    /**
     * Tears down what OnCreate set up and clears the activity so OnCreate can run again. Quitting
     * the looper drops any posted task that has not started yet.
     */
    public static void OnDestroy() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is logged and teardown continues.
            activity.unregisterReceiver(networkChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        networkChangeReceiver = null;
        activity = null;
    }

    /**
     * Marks native init as done and sends any parked deep link; getAndSet reads and clears the
     * link in one step, so the same link is not sent twice.
     */
    protected static void OnInit()
    {
        gcsInitialized.set(true);

        String deeplinkUrl = pendingDeeplinkUrl.getAndSet(null);
        if (deeplinkUrl != null)
            CheckDeepLinkUrl(deeplinkUrl);
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; when no app can handle it the exception is
     * swallowed and nothing happens.
     */
    public static void OpenUrl(String url) {
        if (activity == null) {
            Log.w(TAG, "OpenUrl: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Asks the package manager for activities that accept ACTION_VIEW of the URL and returns true
     * when at least one matches; any exception gives false.
     */
    public static boolean CanOpenUrl(String url) {
        if (activity == null) {
            Log.w(TAG, "CanOpenUrl: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return false;
        }

        try {
            Uri uri = Uri.parse(url);
            List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, uri),
                    0
            );
            return activities.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Forwards to the LocalNotifications instance for the activity; nothing is scheduled before
     * OnCreate.
     */
    public static void ScheduleLocalNotification(String message, long timestamp)
    {
        if (activity == null) {
            Log.w(TAG, "ScheduleLocalNotification: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        LocalNotifications.GetInstance(activity).ScheduleLocalNotification(message, timestamp);
    }

    public static void ScheduleLocalNotification(String title, String body, String action, long timestamp, String unit)
    {
        if (activity == null) {
            Log.w(TAG, "ScheduleLocalNotification: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        LocalNotifications.GetInstance(activity).ScheduleLocalNotification(title, body, action, timestamp, unit);
    }

    /**
     * Forwards to LocalNotifications; a call before OnCreate only logs a warning.
     */
    public static void DismissAllLocalNotifications()
    {
        if (activity == null) {
            Log.w(TAG, "DismissAllLocalNotifications: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        LocalNotifications.GetInstance(activity).DismissAllLocalNotifications();
    }

    /**
     * Writes to the activity's own preferences file from getPreferences, a different store from
     * GCS::SHARED; apply commits asynchronously.
     */
    public static void SaveCache(String key, String value) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key and a call before OnCreate both give "", so callers cannot tell the two apart.
     */
    public static String LoadCache(String key) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public static void RemoveCache(String key) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * versionName of the installed package; "" before OnCreate or on any lookup error.
     */
    public static String GetVersion() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        try {
            return activity.getPackageManager().getPackageInfo( activity.getPackageName(), 0 ).versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Integer versionCode of the installed package; -1 before OnCreate or on any lookup error.
     */
    public static int GetBuild() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return -1;
        }

        try {
            return activity.getPackageManager().getPackageInfo( activity.getPackageName(), 0 ).versionCode;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public static String GetDeviceModel()
    {
        return Build.MODEL;
    }

    public static String GetDeviceOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Prefers the mobile network's country, upper-cased, so "us" becomes "US". Without a telephony
     * service, with no network country, or on an exception such as a null activity, it falls back
     * to the default locale's country, which may itself be empty.
     */
    public static String GetDeviceRegion()
    {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String countryCodeValue = tm.getNetworkCountryIso();
                if (countryCodeValue.length() > 0)
                    return countryCodeValue.toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Locale.getDefault().getCountry().toUpperCase();
    }

    /**
     * Reads ANDROID_ID from secure settings; any error, including a null activity, gives "".
     */
    public static String GetDeviceIdentifier()
    {
        try {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * SHA-1 digest ("SHA") of the first signing certificate, Base64-encoded with newlines, tabs
     * and spaces stripped; a 20-byte digest becomes a 28-character string ending in one "=". Only
     * signatures[0] is used, and every failure gives "".
     */
    public static String GetCertificateHash() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo( activity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[ 0 ];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return ( new String( Base64.encode(md.digest(), Base64.DEFAULT) ) ).replaceAll( "[\\n\\t ]", "");
            }
        }
        catch ( PackageManager.NameNotFoundException e ) {
            Log.e("name not found", e.toString());
        }
        catch ( NoSuchAlgorithmException e ) {
            Log.e("no such an algorithm", e.toString());
        }
        catch (Exception e) {
            Log.e("exception", e.toString());
        }

        return "";
    }

    /**
     * Same ANDROID_ID read as GetDeviceIdentifier, with an extra log line on error.
     */
    public static String GetAndroidID() {
        try {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "GetAndroidID error");
            e.printStackTrace();
        }

        return "";
    }

    public static String GetAdvertiserID() {
        return advertiserId.get();
    }

    public static String GetAppSetID() {
        return appSetId.get();
    }

    public static String GetAdjustAttribution() {
        return adjustAttribution.get();
    }

    public static String GetDeviceLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String GetPackageName() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        return activity.getPackageName();
    }

    /**
     * MD5 of the file at GetPathToRootFolder() + _path, read in 8 KB chunks and returned as 32
     * lowercase hex characters; any error, such as a missing file, gives "". The root ends in "/",
     * so "dlc/a.bin" resolves under it.
     */
    public static String GetFileHash(String _path) {
        String path = GetPathToRootFolder() + _path;

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            int size = 8192;
            int read = 0;
            byte[] buffer = new byte[size];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // read is 0 only before the first pass; the loop ends when read returns -1, and only
            // positive counts feed the digest.
            while (read != -1) {
                read = inputStream.read(buffer);
                if (read > 0)
                    digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            return ConvertHashToString(md5sum);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * Returns an id at once and later calls OnCalculatedHash with that id and the hash, or "" on
     * failure, from a hashing-pool thread rather than the main thread.
     */
    public static int GetFileHashAsync(final String _path) {
        ++dlcCheckIndex;
        final int index = dlcCheckIndex;

        fileHashExecutorService.execute(new Runnable() {
            public void run() {
                String hash = Utils.GetFileHash(_path);
                OnCalculatedHash(index, hash);
            }
        });

        return index;
    }

    /**
     * SHA-1 of the bytes as 40 lowercase hex characters; "" if the algorithm is unavailable.
     */
    public static String GetDataHash(byte[] data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        digest.update(data);
        byte[] hash = digest.digest();
        return AsHex(hash);
    }

    /**
     * Creates missing parent directories too; returns false when nothing was created, which
     * includes a directory that already exists.
     */
    public static boolean MakeDir(String _path) {
        return new File(_path).mkdirs();
    }

    /**
     * Downloads _url to GetPathToRootFolder() + _path on the shared pool and returns at once.
     * Bytes go to a .tmp file beside the target; an existing .tmp is resumed with a Range request,
     * and on success the .tmp replaces the target. The listener gets OnRegisterProgress per chunk
     * from the worker thread, then at most one OnFinish or OnFail posted to the main thread; after
     * a cancel, nothing more is reported.
     */
    public static void DownloadFile(final long _listener, final String _url, final String _path, final String _player, final int _timeout, final int _downloadIdentifier) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "DownloadFile start: " + _url + "; " + _downloadIdentifier);

                // retryCount is only logged; the loop is limited by time instead, ending once
                // DOWNLOAD_RETRY_TIMEOUT passes since startTime, or on cancellation.
                int retryCount = 0;
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime < DOWNLOAD_RETRY_TIMEOUT && !downloadsCancelled.get()) {
                    try {
                        if (retryCount > 0) {
                            Log.d(TAG, "DownloadFile retry: " + _url + "; " + _downloadIdentifier + "; retryCount=" + retryCount);
                        }
                        ++retryCount;

                        String path = GetPathToRootFolder() + _path;

                        File destinationFile = new File(path);
                        // Creates the target's folders so the .tmp beside it can be opened.
                        destinationFile.getParentFile().mkdirs();

                        try {
                            boolean append = false;
                            long startIndex = 0;
                            File file = null;
                            try {
                                // A .tmp left by an earlier attempt or run is the resume point;
                                // e.g. a 3000000-byte .tmp sends Range: bytes=3000000-.
                                file = new File(path + ".tmp");
                                append = file.exists();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startIndex = append ? file.length() : 0;

                            URL url = new URL(_url);

                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                            connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
                            if (append) {
                                connection.setRequestProperty("Range", "bytes=" + startIndex + "-");
                            }
                            // Each attempt sends the caller's _player value in a Player header.
                            connection.setRequestProperty("Player", _player);
                            connection.connect();

                            int responseCode =  connection.getResponseCode();
                            // Any status other than 200 or 206 ends the download without retry:
                            // 408 and 504 map to DLC_ERROR_TIMEOUT, all others to
                            // DLC_ERROR_UNKNOWN.
                            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                                    OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_TIMEOUT);
                                else {
                                    OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNKNOWN);
                                }
                                return;
                            }
                            // A 200 answer carries the whole file, so the .tmp is written anew.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                append = false;
                                startIndex = 0;
                            }

                            // A 206 body length covers only the remaining bytes, so the resume
                            // offset is added; e.g. 3000000 bytes on disk plus a Content-Length of
                            // 2000000 gives 5000000. Without the header the total equals the
                            // offset.
                            String contentLength = connection.getHeaderField("Content-Length");
                            long totalFileSize = contentLength != null && contentLength.length() > 0 ? startIndex + Long.parseLong(contentLength) : startIndex;

                            InputStream input = connection.getInputStream();

                            // append false truncates the .tmp, matching the reset made above for a
                            // 200 answer.
                            OutputStream output = new FileOutputStream(path + ".tmp", append);
                            byte[] buffer = new byte[8192];
                            int read;
                            // Cancellation is checked before every read, so a cancelled download
                            // stops within one chunk.
                            while (!downloadsCancelled.get() && (read = input.read(buffer)) != -1) {
                                startIndex += read;
                                // Reported on this worker thread before the chunk is written, with
                                // startIndex as the running byte count.
                                OnRegisterProgress(_listener, _downloadIdentifier, startIndex, totalFileSize);
                                try {
                                    output.write(buffer, 0, read);
                                    output.flush();
                                    // Progress was made, so the retry window starts over
                                    startTime = System.currentTimeMillis();
                                } catch (IOException e) {
                                    // A failed write is taken as a full disk and reported as
                                    // DLC_ERROR_NOT_ENOUGH_SPACE, with no retry.
                                    e.printStackTrace();
                                    OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_NOT_ENOUGH_SPACE);
                                    output.close();
                                    input.close();
                                    return;
                                }
                            }

                            output.flush();
                            output.close();
                            input.close();
                            // A cancelled download keeps its .tmp for a later resume and reports nothing.
                            if (downloadsCancelled.get())
                                return;

                            // Any earlier file at the target is removed before the completed .tmp
                            // is renamed onto it.
                            new File(path).delete();
                            new File(path + ".tmp").renameTo(destinationFile);

                            // OnFinish goes through RunOnMainThread, so it runs on the UI thread
                            // or through the host's RunnableHandler.
                            RunOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    OnFinish(_listener, _downloadIdentifier);
                                }
                            });

                            Log.d(TAG, "DownloadFile finished: " + _url + "; " + _downloadIdentifier);
                            return;
                        } catch (UnknownHostException e) {
                            Log.d(TAG, "DownloadFile UnknownHostException: " + _url + "; " + _downloadIdentifier + "; will retry=" + (System.currentTimeMillis() + 1000 - startTime < DOWNLOAD_RETRY_TIMEOUT));

                            // Retries after a one-second pause only if the pause still ends inside
                            // the window; e.g. at 14.5 s after startTime, 14.5 + 1 = 15.5 s
                            // exceeds 15 s, so DLC_ERROR_UNRESOLVED_HOST is reported instead.
                            if (System.currentTimeMillis() + 1000 - startTime < DOWNLOAD_RETRY_TIMEOUT) {
                                Thread.sleep(1000);
                                continue;
                            }
                            OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNRESOLVED_HOST); // no more retries
                            return;
                        } catch (SocketException e) {
                            // Socket errors such as a dropped connection retry after one second
                            // while the window lasts; the .tmp keeps the bytes already written, so
                            // the next pass resumes with a Range request.
                            Log.d(TAG, "DownloadFile SocketException: " + _url + "; " + _downloadIdentifier + "; will retry");
                            Thread.sleep(1000);
                        } catch (SocketTimeoutException e) {
                            Log.d(TAG, "DownloadFile SocketTimeoutException: " + _url + "; " + _downloadIdentifier);
                            OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_TIMEOUT);
                            return;
                        } catch (IOException e) {
                            Log.d(TAG, "DownloadFile IOException error: " + _url + "; " + _downloadIdentifier);
                            OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_CANNOT_CONNECT);
                            return;
                        } catch (Exception e) {
                            Log.d(TAG, "DownloadFile error occurred: " + e.toString() + "; " + _url + "; " + _downloadIdentifier);
                            OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNKNOWN);
                            return;
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "DownloadFile unknown error: " + e.toString() + "; " + _url + "; " + _downloadIdentifier);
                        OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNKNOWN);
                        return;
                    }
                }
                // Reached when the window runs out after socket errors or when downloads were
                // cancelled; with cancellation set, OnDLCDownloadFailed reports nothing.
                Log.d(TAG, "DownloadFile failed after " + retryCount + " retries or downloads were cancelled=" + downloadsCancelled.get() + _url + "; " + _downloadIdentifier);
                OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNKNOWN);
            }
        });
    }

    /**
     * Free bytes are block size times available blocks for the download root, falling back to the
     * data directory and then the system root when StatFs rejects a path; e.g. 4096-byte blocks
     * with 250000 available give 1024000000.
     */
    public static long GetFreeSpaceOnDevice() {
        String path = "";
        StatFs stat;
        try {
            path = GetPathToRootFolder();
            stat = new StatFs(path);
        } catch (IllegalArgumentException e1) {
            Log.w(TAG, "GetFreeSpaceOnDevice. Failed gettings stats for root folder");
            try {
                path = Environment.getDataDirectory().getPath();
                stat = new StatFs(path);
            } catch (IllegalArgumentException e2) {
                Log.w(TAG, "GetFreeSpaceOnDevice. Failed gettings stats for data directory");
                path = Environment.getRootDirectory().getPath();
                stat = new StatFs(path);
            }
        }
        return GetBlocksSize(stat) * GetAvailableBlocks(stat);
    }

    /**
     * Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
     */
    public static long GetUpTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * App-specific external files folder, or the internal files folder when external storage is
     * unavailable; with an activity present the result ends in "/" so callers append relative
     * paths, and before OnCreate it is "".
     */
    public static String GetPathToRootFolder() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        File file = activity.getExternalFilesDir(null);
        if (file == null)
            file = new File(activity.getFilesDir(), "");
        return file.getAbsolutePath() + "/";
    }

    /**
     * Reports whether the active network is connected, not whether a server is reachable;
     * CheckInternetConnection performs the reachability test.
     */
    public static boolean IsConnectedToInternet() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return false;
        }

        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInformation = connectivityManager.getActiveNetworkInfo();
            connected = networkInformation != null && networkInformation.isConnected();
        }
        return connected;
    }

    /**
     * Maps a connected active network to WIFI (2) or MOBILE (3); any other type gives OTHER (4)
     * with a log line, and no active or connected network gives NOT_CONNECTED (1).
     */
    public static int GetNetworkType() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return NETWORK_TYPE_NOT_CONNECTED;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInformation = connectivityManager.getActiveNetworkInfo();
            if (networkInformation != null && networkInformation.isConnected()) {
                if (networkInformation.getType() == ConnectivityManager.TYPE_WIFI)
                    return NETWORK_TYPE_WIFI;
                else if (networkInformation.getType() == ConnectivityManager.TYPE_MOBILE)
                    return NETWORK_TYPE_MOBILE;
                else {
                    Log.w(TAG, "Utils.GetNetworkType got other network type: " + networkInformation.getType());
                    return NETWORK_TYPE_OTHER;
                }
            }
        }

        return NETWORK_TYPE_NOT_CONNECTED;
    }

    /**
     * Schedules a call to OnRunnable on the background handler thread after delay milliseconds and
     * records the task so RemoveRunnable can cancel it or wait for it; the handler comes from
     * OnCreate.
     */
    public static void PostRunnable(int delay) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        // The handler calls run directly on its looper thread, so this Thread subclass is never
        // started; it only serves as a Runnable and as a lock.
        runnable = new Thread() {
            @Override
            public void run() {
                // Held while running, so RemoveRunnable(true) can wait for the end of a run.
                synchronized (this) {
                    // Cleared before OnRunnable, so a RemoveRunnable arriving during the run does
                    // not try to remove a task that has already started.
                    isPendingRunnable = false;
                    OnRunnable();
                    runnable = null;
                }
            }
        };

        // Set before posting because with a zero delay the task can start and clear the flag at
        // once; setting it afterwards could leave it true after the run.
        isPendingRunnable = true;
        handler.postDelayed(runnable, delay);
    }

    /**
     * Requests the app set id from Google Play services through reflection, so no compile-time
     * dependency on that library is needed; a missing class or method leaves appSetId as "". The
     * returned task gets success, failure and cancel listeners built as dynamic proxies, and each
     * of them writes appSetId when the task ends.
     */
    private static void FetchAppSetId() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            appSetId.set("");
            return;
        }

        try {
            Class<?> appSetClass = Class.forName("com.google.android.gms.appset.AppSet");

            Object client = appSetClass.getMethod("getClient", Context.class)
                    .invoke(null, activity);

            Object task = client.getClass()
                    .getMethod("getAppSetIdInfo")
                    .invoke(client);

            Class<?> taskClass = task.getClass();
            Class<?> onSuccessClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
            Class<?> onFailureClass = Class.forName("com.google.android.gms.tasks.OnFailureListener");
            Class<?> onCancelledClass = Class.forName("com.google.android.gms.tasks.OnCanceledListener");

            Method addOnSuccessListener = taskClass.getMethod("addOnSuccessListener", onSuccessClass);
            Method addOnFailureListener = taskClass.getMethod("addOnFailureListener", onFailureClass);
            Method addOnCanceledListener = taskClass.getMethod("addOnCanceledListener", onCancelledClass);

            // Each proxy implements its listener interface at run time; the handler acts only when
            // the called method has the listener's name.
            Object successListener = Proxy.newProxyInstance(
                    onSuccessClass.getClassLoader(),
                    new Class<?>[]{onSuccessClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onSuccess")) {
                                try {
                                    Class<?> appSetIdInfoClass = Class.forName("com.google.android.gms.appset.AppSetIdInfo");
                                    // args[0] is the AppSetIdInfo result; its getId is also called
                                    // through reflection.
                                    String id = (String) appSetIdInfoClass.getMethod("getId").invoke(args[0]);
                                    appSetId.set(id);
                                } catch (Exception e) {
                                    Log.e(TAG, "FetchAppSetId: onFailedToFetch");
                                    e.printStackTrace();
                                    appSetId.set("");
                                }
                                return 1;
                            }
                            return -1;
                        }
                    }
            );

            Object failureListener = Proxy.newProxyInstance(
                    onFailureClass.getClassLoader(),
                    new Class<?>[]{onFailureClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onFailure")) {
                                Log.e(TAG, "FetchAppSetId: onFailure");
                                ((Exception) args[0]).printStackTrace();
                                appSetId.set("");
                                return 1;
                            }
                            return -1;
                        }
                    }
            );

            Object cancelledListener = Proxy.newProxyInstance(
                    onCancelledClass.getClassLoader(),
                    new Class<?>[]{onCancelledClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onCanceled")) {
                                Log.e(TAG, "FetchAppSetId: onCancelled");
                                appSetId.set("");
                                return 1;
                            }
                            return -1;
                        }
                    }
            );

            // Listeners are attached after the task is created; under the task API a task that has
            // already finished still calls them.
            addOnSuccessListener.invoke(task, successListener);
            addOnFailureListener.invoke(task, failureListener);
            addOnCanceledListener.invoke(task, cancelledListener);

        } catch (Exception e) {
            appSetId.set("");
        }
    }

    /**
     * Reads the advertising id on a new thread because getAdvertisingIdInfo blocks and may not run
     * on the main thread; any failure, including the library being absent, stores "".
     */
    private static void FetchAdvertiserId() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            advertiserId.set("");
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

                    Object info = clientClass.getMethod("getAdvertisingIdInfo", Context.class)
                            .invoke(null, activity);

                    Class<?> infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                    Method method = infoClass.getMethod("getId");

                    advertiserId.set((String) method.invoke(info));

                } catch (Exception e) {
                    advertiserId.set("");
                }
            }
        }).start();
    }

    /**
     * Reads a public field by name and returns its text, or "" when the field is missing,
     * unreadable or null.
     */
    private static String GetAttributionValue(Class<?> clazz, Object obj, String fieldName) {
        try {
            Field field = clazz.getField(fieldName);
            Object value = field.get(obj);
            return value != null ? value.toString() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the older synchronous Adjust.getAttribution(): when it returns attribution, eleven
     * fields are joined with commas into adjustAttribution and true is returned; a null
     * attribution returns false so the caller polls again. Where only the listener form of
     * getAttribution exists, getMethod throws NoSuchMethodException, which is rethrown so
     * FetchAdjustData switches to the 5.x path.
     */
    private static boolean GetAdjustData4x() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        try {
            Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");
            Method getAttribution = adjustClass.getMethod("getAttribution");
            Object attribution = getAttribution.invoke(null);

            if (attribution != null) {
                Class<?> attributionClass = Class.forName("com.adjust.sdk.AdjustAttribution");

                String costAmount = "";
                try {
                    // costAmount is first read as a primitive double; if the field is a boxed
                    // Double, getDouble throws IllegalArgumentException and the boxed value is
                    // read instead, with null left as "". E.g. 0.25 gives "0.25".
                    Field costAmountField = attributionClass.getField("costAmount");
                    try {
                        costAmount = String.valueOf(costAmountField.getDouble(attribution));
                    } catch (IllegalArgumentException e) {
                        Double value = (Double) costAmountField.get(attribution);
                        if (value != null)
                            costAmount = value.isNaN() ? "NaN" : String.valueOf(value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Order matters: GCS_ADJUST_ADID_INDEX and the 5.x list both rely on adid sitting
                // at index 7.
                List<String> list = new ArrayList<>();
                list.add(GetAttributionValue(attributionClass, attribution, "trackerToken"));
                list.add(GetAttributionValue(attributionClass, attribution, "trackerName"));
                list.add(GetAttributionValue(attributionClass, attribution, "network"));
                list.add(GetAttributionValue(attributionClass, attribution, "campaign"));
                list.add(GetAttributionValue(attributionClass, attribution, "adgroup"));
                list.add(GetAttributionValue(attributionClass, attribution, "creative"));
                list.add(GetAttributionValue(attributionClass, attribution, "clickLabel"));
                list.add(GetAttributionValue(attributionClass, attribution, "adid"));
                list.add(GetAttributionValue(attributionClass, attribution, "costType"));
                list.add(costAmount);
                list.add(GetAttributionValue(attributionClass, attribution, "costCurrency"));
                adjustAttribution.set(TextUtils.join(",", list));
                return true;
            }
        } catch (Exception e) {
            // Clears any earlier value and rethrows, so FetchAdjustData can decide between
            // switching API and giving up.
            adjustAttribution.set("");
            e.printStackTrace();
            throw e;
        }
        return false;
    }

    /**
     * Uses the callback API: the first call registers listeners for adid and attribution, and
     * every call returns false while either callback is still pending, so the polling thread asks
     * again. Once both have answered it publishes the joined fields, with the adid in slot 7 if it
     * was read, or "" when attribution failed. Returns true when finished or on any error.
     */
    private static boolean GetAdjustData5x() {
        try {
            if (!adjustDataRequested) {
                adjustDataRequested = true;

                Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");

                {
                    Class<?> onAdidReadListenerClass = Class.forName("com.adjust.sdk.OnAdidReadListener");
                    // getAdid and getAttribution are static, so the class object passed as the
                    // invoke target is ignored.
                    Method getAdid = adjustClass.getMethod("getAdid", onAdidReadListenerClass);
                    Object onAdidReadListener = Proxy.newProxyInstance(
                            onAdidReadListenerClass.getClassLoader(),
                            new Class<?>[]{onAdidReadListenerClass},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    if (method.getName().equals("onAdidRead")) {
                                        try {
                                            adid = (String)args[0];
                                            // The state is written after adid, so a poller that
                                            // sees SUCCESS also sees the value.
                                            adjustAdidRetrievalState = ADJUST_DATA_STATE_SUCCESS;
                                        }
                                        catch (Exception e) {
                                            Log.e(TAG, "GetAdjustData: onAdidRead failed");
                                            e.printStackTrace();
                                            adjustAdidRetrievalState = ADJUST_DATA_STATE_FAILURE;
                                        }
                                        return 1;
                                    }
                                    return -1;
                                }
                            }
                    );
                    getAdid.invoke(adjustClass, onAdidReadListener);
                }

                {
                    Class<?> onAttributionReadListenerClass = Class.forName("com.adjust.sdk.OnAttributionReadListener");
                    Method getAttribution = adjustClass.getMethod("getAttribution", onAttributionReadListenerClass);
                    Object onAttributionReadListener = Proxy.newProxyInstance(
                            onAttributionReadListenerClass.getClassLoader(),
                            new Class<?>[]{onAttributionReadListenerClass},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    // The fields are added before the state is set to SUCCESS, so
                                    // the poller never joins a half-filled list.
                                    if (method.getName().equals("onAttributionRead")) {
                                        try {
                                            Class<?> attributionClass = Class.forName("com.adjust.sdk.AdjustAttribution");
                                            Object attributionObj = args[0];

                                            String costAmount = "";
                                            try {
                                                Field costAmountField = attributionClass.getField("costAmount");
                                                try {
                                                    costAmount = String.valueOf(costAmountField.getDouble(attributionObj));
                                                } catch (IllegalArgumentException e) {
                                                    Double value = (Double) costAmountField.get(attributionObj);
                                                    if (value != null)
                                                        costAmount = value.isNaN() ? "NaN" : String.valueOf(value);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            adjustAttributionFields.add(GetAttributionValue(attributionClass, attributionObj, "trackerToken"));
                                            adjustAttributionFields.add(GetAttributionValue(attributionClass, attributionObj, "trackerName"));
                                            adjustAttributionFields.add(GetAttributionValue(attributionClass, attributionObj, "network"));
                                            adjustAttributionFields.add(GetAttributionValue(attributionClass, attributionObj, "campaign"));
                                            adjustAttributionFields.add(GetAttributionValue(attributionClass, attributionObj, "adgroup"));
                                            adjustAttributionFields.add(GetAttributionValue(attributionClass, attributionObj, "creative"));
                                            adjustAttributionFields.add(GetAttributionValue(attributionClass, attributionObj, "clickLabel"));
                                            // Placeholder for the adid, filled at
                                            // GCS_ADJUST_ADID_INDEX once both callbacks have
                                            // answered.
                                            adjustAttributionFields.add("");
                                            adjustAttributionFields.add(GetAttributionValue(attributionClass, attributionObj, "costType"));
                                            adjustAttributionFields.add(costAmount);
                                            adjustAttributionFields.add(GetAttributionValue(attributionClass, attributionObj, "costCurrency"));
                                            adjustAttributionRetrievalState = ADJUST_DATA_STATE_SUCCESS;
                                        }
                                        catch (Exception e) {
                                            Log.e(TAG, "GetAdjustData: onAttributionRead failed");
                                            e.printStackTrace();
                                            adjustAttributionRetrievalState = ADJUST_DATA_STATE_FAILURE;
                                        }
                                        return 1;
                                    }
                                    return -1;
                                }
                            }
                    );
                    getAttribution.invoke(adjustClass, onAttributionReadListener);
                }
            }

            // E.g. attribution SUCCESS with the adid still RETRIEVING returns false and keeps the
            // poller waiting.
            if (adjustAttributionRetrievalState == ADJUST_DATA_STATE_RETRIEVING ||
                adjustAdidRetrievalState == ADJUST_DATA_STATE_RETRIEVING)
                return false;

            // A failed adid lookup still publishes the attribution, with slot 7 left empty.
            if (adjustAttributionRetrievalState == ADJUST_DATA_STATE_SUCCESS) {
                if (adjustAdidRetrievalState == ADJUST_DATA_STATE_SUCCESS && adid != null)
                    adjustAttributionFields.set(GCS_ADJUST_ADID_INDEX, adid);
                adjustAttribution.set(TextUtils.join(",", adjustAttributionFields));
            }
            else {
                adjustAttribution.set("");
            }
        } catch (Exception e) {
            adjustAttribution.set("");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Does nothing when the Adjust SDK class is absent. Otherwise a background thread polls every
     * 100 ms, starting with the 4.x call and switching to 5.x for good when 4.x throws
     * NoSuchMethodException. When a call completes, or fails for any other reason, it calls
     * OnAdjustDataReceived once and stops; those are the only two ways the loop ends.
     */
    private static void FetchAdjustData()
    {
        try {
            Class.forName("com.adjust.sdk.Adjust");
        } catch (Exception e) {
            Log.w(TAG, "FetchAdjustData: Adjust not found.");
            return;
        }

        new Thread() {
            public void run() {
                boolean useAdjust4x = true;
                // isAlive is true for the running thread itself, so the loop leaves only through
                // break.
                while (this.isAlive()) {
                    boolean completed = false;

                    try {
                        completed = useAdjust4x ? GetAdjustData4x() : GetAdjustData5x();
                        if (completed)
                            Log.d(TAG, "FetchAdjustData: Got data using Adjust " + (useAdjust4x ? "4.x" : "5.x") + " API.");

                    } catch (Exception e) {
                        if (useAdjust4x && (e instanceof java.lang.NoSuchMethodException)) {
                            Log.w(TAG, "FetchAdjustData: Failed using Adjust 4.x API. Try using Adjust 5.x API.");
                            useAdjust4x = false;
                            // continue skips the sleep, so the 5.x call is tried right away.
                            continue;
                        }
                        else {
                            Log.e(TAG, "FetchAdjustData: Failed using Adjust 4.x/5.x API. See stack trace.");
                            // Any other error counts as done, so native code is still told the
                            // step is over; on the 4.x path adjustAttribution has already been set
                            // to "".
                            completed = true;
                        }
                    }

                    if (completed) {
                        OnAdjustDataReceived();
                        break;
                    }

                    try {
                        sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, using 48 + nibble for 0 to 9
     * and 97 + nibble - 10 for 10 to 15; e.g. 0xA5 gives "a5".
     */
    private static String convertToHex(byte[] raw) {
        final StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            int nibble = b >>> 4 & 0x0f;
            for (int i = 0; i < 2; i++) {
                if ((nibble >= 0) && (nibble <= 9))
                    hex.append((char) (48 + nibble));
                else {
                    hex.append((char) (97 + (nibble - 10)));
                }
                nibble = b & 0x0F;
            }
        }
        return hex.toString();
    }

    /**
     * Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with any leading
     * zero; e.g. byte 0x0f becomes 0x10f, "10f", then "0f".
     */
    private static String ConvertHashToString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes)
            result.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        return result.toString();
    }

    /**
     * Same two-digit lowercase output, padding values under 0x10 with "0"; e.g. 0x07 gives "07"
     * and 0xff gives "ff".
     */
    private static String AsHex(byte[] buf) {
        StringBuilder strbuf = new StringBuilder(buf.length * 2);
        for (byte b : buf) {
            if ((b & 0xff) < 0x10) strbuf.append("0");
            strbuf.append(Long.toString(b & 0xff, 16));
        }
        return strbuf.toString();
    }

    /**
     * Cancels the task from PostRunnable if it has not started and, when asked, waits for a
     * running one: the empty synchronized block blocks until run, which holds the same lock,
     * releases it. The stored task is forgotten in either case.
     */
    public static void RemoveRunnable(boolean waitRunnableEnd)
    {
        Log.d(TAG, "RemoveRunnable: " +  waitRunnableEnd + "; " + runnable);
        if (runnable != null) {
            if (isPendingRunnable) {
                Log.d(TAG, "RemoveRunnable runnable is pending");
                handler.removeCallbacks(runnable);
                isPendingRunnable = false;
            }

            if (waitRunnableEnd) {
                Log.d(TAG, "RemoveRunnable await runnable to end");
                try {
                    synchronized (runnable) { }
                } catch (Exception e) {
                    Log.d(TAG, "RemoveRunnable failed joining runnable: " + e);
                    e.printStackTrace();
                }
            }
            runnable = null;
        }
    }

    /**
     * Sends callbacks to the host's RunnableHandler when one was given, otherwise to the
     * activity's UI thread; before OnCreate or after OnDestroy the runnable is dropped with a
     * warning, so finish and failure reports made then are lost.
     */
    static protected void RunOnMainThread(Runnable runnable) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        if (runnableHandler != null)
            runnableHandler.handle(runnable);
        else
            activity.runOnUiThread(runnable);
    }

    /**
     * Posts OnFail to the main thread unless downloads were cancelled; the connection flag is read
     * when the post runs, and while it is false the code becomes DLC_ERROR_NO_INTERNET_CONNECTION,
     * so a timeout (2) while offline arrives as 1.
     */
    private static void OnDLCDownloadFailed(final long _listener, final int _id, final int _errorCode) {
        if (downloadsCancelled.get()) {
            Log.w(TAG, "OnDLCDownloadFailed. Downloads cancelled. Listener will not be called");
            return;
        }

        RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                OnFail(_listener, _id, NetworkChangeReceiver.connected ? _errorCode : DLC_ERROR_NO_INTERNET_CONNECTION);
            }
        });
    }

    private static long GetAvailableBlocks(StatFs stat) {
        return stat.getAvailableBlocksLong();
    }

    private static long GetBlocksSize(StatFs stat) {
        return stat.getBlockSizeLong();
    }

    /**
     * Stops running downloads at their next chunk and every queued or later one; this class has no
     * call that resets the flag.
     */
    public static void CancelDownloads()
    {
        downloadsCancelled.set(true);
    }

    /**
     * Tries the first count URLs in order with a 5-second connect timeout, stopping at the first
     * HTTP 200, then posts OnInternetConnectionCheck with the result to the main thread.
     * Exceptions, such as an unreachable host or an index beyond the array, count as a failure for
     * that entry.
     */
    public static void CheckInternetConnection(final String[] ips, final int count) {
        executorService.execute(new Runnable() {
            public void run() {
                boolean isConnected = false;
                for (int i = 0; i < count; ++i) {
                    try {
                        URL url = new URL(ips[i]);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", "Test");
                        connection.setRequestProperty("Connection", "close");
                        connection.setConnectTimeout(5000);
                        connection.connect();
                        if (connection.getResponseCode() == 200) {
                            isConnected = true;
                            break;
                        } else {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Copied into an effectively final local so the inner Runnable may capture it.
                boolean finalIsConnected = isConnected;
                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetConnectionCheck(finalIsConnected);
                    }
                });
            }
        });
    }

    /**
     * Replays notification taps stored by OnNewIntent: the array is read now, and each entry is
     * passed to OnPushNotificationAction on the main thread with the message as UTF-8 bytes, local
     * defaulting to false and timestamp defaulting to the current time in seconds. The stored
     * array is reset to "[]" as entries are processed, so each stored tap is delivered once.
     */
    public static void CheckPushNotificationActions() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        Context context = activity.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("NOTIFICATIONS", "[]");

        try {
            JSONArray jsonArray = new JSONArray(json);

            RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject notificationObject = null;
                        try {
                            notificationObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (notificationObject != null) {
                            try {
                                // An entry missing message or action is logged and skipped, but
                                // the store is still reset below.
                                OnPushNotificationAction(notificationObject.getString("message").getBytes(StandardCharsets.UTF_8),
                                        notificationObject.getString("action"),
                                        notificationObject.optBoolean("local", false),
                                        notificationObject.optLong("timestamp", System.currentTimeMillis() / 1000L));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("NOTIFICATIONS", "[]");
                            editor.apply();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a Play Integrity token through reflection and passes the token string to
     * OnGooglePlayIntegrityToken on success; failures are only logged and no callback follows. The
     * nonce sent is the SHA-1 hex of the UTF-8 nonce, Base64-encoded: 40 hex characters become 56
     * Base64 characters plus the newline that Base64.DEFAULT appends.
     */
    static public void InitGooglePlayIntegrity(String nonce) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        try {
            // Returns early when the integrity library is not part of the app.
            Class.forName("com.google.android.play.core.integrity.IntegrityManagerFactory");
        } catch (Exception e) {
            Log.w(TAG, "InitGooglePlayIntegrity: IntegrityManagerFactory not found.");
            return;
        }

        try {
            String hashedNonce = Base64.encodeToString(GetDataHash(nonce.getBytes("UTF-8")).getBytes(), Base64.DEFAULT);

            Class<?> classIntegrityManagerFactory = Class.forName("com.google.android.play.core.integrity.IntegrityManagerFactory");
            Class<?> classIntegrityManager = Class.forName("com.google.android.play.core.integrity.IntegrityManager");

            Object integrityManager = classIntegrityManagerFactory
                    .getMethod("create", Context.class)
                    .invoke(null, activity.getApplicationContext());

            Class<?> integrityTokenRequestBuilderClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest$Builder");
            Class<?> integrityTokenRequestClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest");
            Method integrityTokenRequestBuilderSetNonceMethod = integrityTokenRequestBuilderClass.getMethod("setNonce", String.class);
            Method integrityTokenRequestGetBuilderMethod = integrityTokenRequestClass.getMethod("builder");
            Method integrityTokenRequestBuildMethod = integrityTokenRequestBuilderClass.getMethod("build");

            // builder() is static, so the target argument passed here is ignored.
            Object integrityTokenRequestBuilder = integrityTokenRequestGetBuilderMethod.invoke(integrityTokenRequestBuilderClass);
            integrityTokenRequestBuilderSetNonceMethod.invoke(integrityTokenRequestBuilder, hashedNonce);
            Object integrityTokenRequestObject = integrityTokenRequestBuildMethod.invoke(integrityTokenRequestBuilder);

            Method requestIntegrityTokenMethod = classIntegrityManager.getMethod("requestIntegrityToken", integrityTokenRequestClass);
            Object integrityTokenResponseTask = requestIntegrityTokenMethod.invoke(integrityManager, integrityTokenRequestObject);

            Class<?> onSuccessClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
            Object successListener = Proxy.newProxyInstance(
                    onSuccessClass.getClassLoader(),
                    new Class<?>[]{onSuccessClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object object, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onSuccess")) {
                                try {
                                    Class<?> integrityTokenResponseClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenResponse");
                                    Object response = args[0];
                                    String token = (String)integrityTokenResponseClass.getMethod("token").invoke(response);

                                    // Called directly from the listener rather than through
                                    // RunOnMainThread.
                                    OnGooglePlayIntegrityToken(token);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return 1;
                            }
                            return -1;
                        }
                    });

            // Only a success listener is attached, so a failed request never reaches native code.
            integrityTokenResponseTask.getClass()
                    .getMethod("addOnSuccessListener", onSuccessClass)
                    .invoke(integrityTokenResponseTask, successListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates connected on every connectivity broadcast and forwards the state to native code
     * through RunOnMainThread; each broadcast triggers a call even when the state has not changed.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * Starts true, so failures before the first broadcast keep their own codes;
         * OnDLCDownloadFailed reads it.
         */
        public static boolean connected = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service or active network counts as disconnected.
            NetworkInfo networkInformation = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            connected = networkInformation != null && networkInformation.isConnected();

            if (connected)
                Utils.RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.OnInternetConnected();
                    }
                });
            else
                Utils.RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.OnInternetDisconnected();
                    }
                });
        }
    }
}

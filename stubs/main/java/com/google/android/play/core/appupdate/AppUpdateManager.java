// Stand-in for Play Core's in-app update manager. The store is not here: the version code it
// offers comes from the system property "playstore.versionCode"; with none set there is no update.
// Offline, the store can't be asked and the lookup fails.
// The update flow is not shown: starting it is logged and remembered.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    public static final String STORE_VERSION_PROPERTY = "playstore.versionCode";
    /** The update type of the last flow started, -1 for none. */
    public static int startedUpdateType = -1;

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            return new Task<>(new IllegalStateException("The store can't be reached: no network"));
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0;
        }
        int available = Integer.getInteger(STORE_VERSION_PROPERTY, installed);
        return new Task<>(new AppUpdateInfo(available, installed));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        Log.i("AppUpdateManager", "update flow " + appUpdateType + " to version " + info.availableVersionCode() + ", request " + requestCode);
        startedUpdateType = appUpdateType;
        return true;
    }
}

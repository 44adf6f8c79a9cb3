/*
 * Asks Google Play whether a newer build of the app exists and, if so, launches an immediate
 * full-screen update flow over the given activity. A new AppUpdateManager is created on each call.
 * The lookup is asynchronous, so processUpdate returns before either listener runs. The caller's
 * nextAction acts as the continuation: it is run from every branch in which the lookup ends, so
 * code that must wait belongs there rather than after the call.
 */
package com.valdaria.inappupdatelib;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class InAppUpdateService {

    private static final String TAG = "InAppUpdateService";

    public static void processUpdate(Activity activity, Runnable nextAction) {
        Log.d(TAG, "Create appUpdateManager");
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        Log.d(TAG, "appUpdateManager.getAppUpdateInfo()");
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        Log.d(TAG, "appUpdateInfoTask.addOnSuccessListener(...)");
        // nextAction runs once the update info lookup has ended, whether it succeeded or failed.
        appUpdateInfoTask.addOnSuccessListener(
                appUpdateInfo -> {
                    int updateAvailability = appUpdateInfo.updateAvailability();
                    // Only two states go on to the update flow: an update is available, or an
                    // immediate update the app already started is still in progress. Any other
                    // state, such as no update, skips straight to nextAction.
                    if (updateAvailability != UpdateAvailability.UPDATE_AVAILABLE &&
                            updateAvailability != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        Log.d(TAG, "unexpected update availability: " + updateAvailability);
                        nextAction.run();
                        return;
                    }
                    Log.d(TAG, "Got appUpdateInfo");
                    try {
                        // The result of the flow is delivered to the activity's onActivityResult
                        // under request code 100.
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                activity,
                                100
                        );
                        Log.d(TAG, "update window shown");
                    } catch (IntentSender.SendIntentException ex) {
                        Log.e(TAG, "startUpdateFlowForResult finished with exception.");
                        ex.printStackTrace();
                    } finally {
                        // This runs as soon as the flow has been launched or has failed to launch,
                        // not after the user finishes the update.
                        nextAction.run();
                    }
                }
        ).addOnFailureListener(e -> {
            Log.e(TAG, "update info lookup failed: " + e);
            nextAction.run();
        });
    }

}

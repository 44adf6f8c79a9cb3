// Stand-in for the Taku (AnyThink) SDK's entry point: it logs what it is given.
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public class ATSDK {
    private static final String TAG = "ATSDK";

    public static void init(Context context, String appId, String appKey) {
        Log.d(TAG, "init: app id \"" + appId + "\", app key \"" + appKey + "\"");
    }

    public static void setNetworkLogDebug(boolean debug) {
        Log.d(TAG, "setNetworkLogDebug " + debug);
    }

    public static void integrationChecking(Context context) {
        Log.d(TAG, "integrationChecking");
    }

    public static void setDebuggerConfig(Context context, String testDeviceId, Object debuggerConfig) {
        Log.d(TAG, "setDebuggerConfig: test device \"" + testDeviceId + "\"");
    }

    /**
     * Gives a fixed text here, not the Taku SDK's version.
     */
    public static String getSDKVersionName() {
        return "stand-in";
    }
}

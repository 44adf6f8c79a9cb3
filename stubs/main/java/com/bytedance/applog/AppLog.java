// Stand-in for ByteDance AppLog (analytics): it logs what it is given and remembers that it has
// started.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public final class AppLog {
    private static final String TAG = "AppLog";
    private static final AppLog INSTANCE = new AppLog();
    private static volatile boolean started;

    private AppLog() {
    }

    public static AppLog getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs and marks AppLog as started here; unlike AppLog, nothing is collected or sent.
     */
    public static void init(Context context, InitConfig config) {
        Log.d(TAG, "init: app id \"" + config.appId + "\", channel \"" + config.channel + "\", log " + config.logEnable + ", play " + config.enablePlay);
        started = true;
    }

    public static boolean hasStarted() {
        return started;
    }

    public static void setUserUniqueID(String id) {
        Log.d(TAG, "setUserUniqueID \"" + id + "\"");
    }

    public static void setEncryptAndCompress(boolean enable) {
        Log.d(TAG, "setEncryptAndCompress " + enable);
    }

    /**
     * Gives a fixed text here, not AppLog's version.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }
}

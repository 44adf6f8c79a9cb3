// Stand-in for the Adjust SDK (5.x API; it has no no-argument getAttribution): it logs what it is
// given, under the tag "Adjust". Reads answer at once on the caller's thread: the device's Adjust
// id (made once per run), the organic attribution (no attribution server here), the SDK version,
// and "enabled" once initSdk has run.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";
    private static final String ADID = UUID.randomUUID().toString().replace("-", "");
    private static volatile boolean started;

    public static void initSdk(AdjustConfig config) {
        Log.d(TAG, "initSdk: " + config);
        started = true;
    }

    public static void addGlobalCallbackParameter(String key, String value) {
        Log.d(TAG, "addGlobalCallbackParameter " + key + "=" + value);
    }

    public static void removeGlobalCallbackParameter(String key) {
        Log.d(TAG, "removeGlobalCallbackParameter " + key);
    }

    public static void setPushToken(String token, Context context) {
        Log.d(TAG, "setPushToken " + token);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d(TAG, "trackEvent: " + event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.d(TAG, "trackAdRevenue: " + adRevenue);
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        Log.d(TAG, "trackThirdPartySharing: " + sharing);
    }

    public static void endFirstSessionDelay() {
        Log.d(TAG, "endFirstSessionDelay");
    }

    public static void processDeeplink(AdjustDeeplink deeplink, Context context) {
        Log.d(TAG, "processDeeplink: " + deeplink);
    }

    public static void isEnabled(Context context, OnIsEnabledListener listener) {
        listener.onIsEnabledRead(started);
    }

    public static void getAdid(OnAdidReadListener listener) {
        listener.onAdidRead(ADID);
    }

    public static void getSdkVersion(OnSdkVersionReadListener listener) {
        listener.onSdkVersionRead("stand-in");
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        listener.onAttributionRead(attribution);
    }
}

// Stand-in for Google Mobile Ads' entry point. initialize answers on the main looper with the
// AdMob network itself ready (no mediated networks); the request configuration is logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    private static final String TAG = "MobileAds";
    private static volatile InitializationStatus status = new InitializationStatus(Collections.emptyMap());

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.d(TAG, "initialize");
        new Handler(Looper.getMainLooper()).post(() -> {
            status = new InitializationStatus(Collections.singletonMap(MobileAds.class.getName(),
                    new AdapterStatus(AdapterStatus.State.READY)));
            listener.onInitializationComplete(status);
        });
    }

    public static InitializationStatus getInitializationStatus() {
        return status;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.d(TAG, "setRequestConfiguration: test device ids " + configuration.testDeviceIds);
    }
}

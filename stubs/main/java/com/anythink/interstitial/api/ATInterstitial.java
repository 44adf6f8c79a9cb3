// Stand-in for the Taku (AnyThink) SDK's interstitial of a placement. A load answers on the main
// looper: loaded for a non-empty placement id, "no fill" for an empty one. A show runs on the main
// looper: shown, video start, video end and closed; the ad is then used up.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;

public class ATInterstitial {
    private static final String TAG = "ATSDK";

    private final String placementId;
    private ATInterstitialListener listener;
    private volatile boolean loading;
    private volatile boolean ready;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        Log.d(TAG, "load interstitial \"" + placementId + "\"");
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            ready = placementId != null && !placementId.isEmpty();
            if (ready)
                listener.onInterstitialAdLoaded();
            else
                listener.onInterstitialAdLoadFail(new AdError("4001", "No fill"));
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading);
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        Log.d(TAG, "show interstitial \"" + placementId + "\"");
        boolean wasReady = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!wasReady) {
                listener.onInterstitialAdVideoError(new AdError("4002", "No ad ready"));
                return;
            }
            ATAdInfo info = new ATAdInfo("", 0);
            listener.onInterstitialAdShow(info);
            listener.onInterstitialAdVideoStart(info);
            listener.onInterstitialAdVideoEnd(info);
            listener.onInterstitialAdClose(info);
        });
    }
}

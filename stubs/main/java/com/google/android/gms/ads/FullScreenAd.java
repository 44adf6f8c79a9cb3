// Shared part of the stand-ins for Google Mobile Ads' full-screen ads (rewarded, interstitial and
// app open; the SDK itself is not here). A load of a non-empty ad unit id succeeds on the main
// looper, an empty one fails with "no fill". A show runs on the main looper: shown, impression, a
// paid event of 1000 micros USD (estimated), the reward (rewarded ads only) and dismissed. An ad
// shows once; a second show fails.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class FullScreenAd {
    protected static final String TAG = "MobileAds";

    private final String kind;
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected FullScreenAd(String kind, String adUnitId) {
        this.kind = kind;
        this.adUnitId = adUnitId;
        responseInfo = new ResponseInfo(adUnitId);
    }

    protected static <T extends FullScreenAd> void load(T ad, AdLoadCallback<T> callback) {
        String adUnitId = ((FullScreenAd) ad).adUnitId;
        Log.d(TAG, "load " + ((FullScreenAd) ad).kind + " \"" + adUnitId + "\"");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty())
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill.", AdError.DOMAIN));
            else
                callback.onAdLoaded(ad);
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** Runs the show sequence; reward is null for ads without one. */
    protected void present(Runnable reward) {
        Log.d(TAG, "show " + kind + " \"" + adUnitId + "\"");
        boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = this.callback != null ? this.callback : new FullScreenContentCallback() { };
            if (again) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", AdError.DOMAIN));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (paidListener != null)
                paidListener.onPaidEvent(new AdValue(AdValue.PRECISION_ESTIMATED, "USD", 1000));
            if (reward != null)
                reward.run();
            callback.onAdDismissedFullScreenContent();
        });
    }
}

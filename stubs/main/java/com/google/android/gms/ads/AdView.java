// Stand-in for Google Mobile Ads' banner view: an empty view. loadAd answers its listener on the
// main looper: loaded for a non-empty ad unit id, "no fill" for an empty one. pause and resume are
// logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "MobileAds";

    private String adUnitId;
    private AdListener listener = new AdListener() { };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        Log.d(TAG, "banner size " + size);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "load banner \"" + adUnitId + "\"");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty())
                listener.onAdFailedToLoad(new LoadAdError(3, "No fill.", AdError.DOMAIN));
            else
                listener.onAdLoaded();
        });
    }

    public void pause() {
        Log.d(TAG, "banner paused");
    }

    public void resume() {
        Log.d(TAG, "banner resumed");
    }
}

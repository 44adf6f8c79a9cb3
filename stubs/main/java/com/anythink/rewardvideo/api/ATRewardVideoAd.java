// Stand-in for the Taku (AnyThink) SDK's rewarded video of a placement. A load answers on the main
// looper: loaded for a non-empty placement id, "no fill" for an empty one. A show runs on the main
// looper: play start, the reward of 10 "coins", play end and closed; the ad is then used up.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATRewardVideoAd {
    private static final String TAG = "ATSDK";

    private final String placementId;
    private ATRewardVideoListener listener;
    private volatile boolean loading;
    private volatile boolean ready;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {
        Log.d(TAG, "rewarded video \"" + placementId + "\" local extra " + extra);
    }

    public void load() {
        Log.d(TAG, "load rewarded video \"" + placementId + "\"");
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            ready = placementId != null && !placementId.isEmpty();
            if (ready)
                listener.onRewardedVideoAdLoaded();
            else
                listener.onRewardedVideoAdFailed(new AdError("4001", "No fill"));
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading);
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        Log.d(TAG, "show rewarded video \"" + placementId + "\"");
        boolean wasReady = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            ATAdInfo info = new ATAdInfo("coins", 10);
            if (!wasReady) {
                listener.onRewardedVideoAdPlayFailed(new AdError("4002", "No ad ready"), info);
                return;
            }
            listener.onRewardedVideoAdPlayStart(info);
            listener.onReward(info);
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onRewardedVideoAdClosed(info);
        });
    }
}

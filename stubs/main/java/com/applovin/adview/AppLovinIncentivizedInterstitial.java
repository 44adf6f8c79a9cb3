// Stand-in for AppLovin's rewarded (incentivized) interstitial of the default zone. preload answers
// on the main looper: an ad when the SDK was given a non-empty SDK key, else "no fill" (204). A
// show runs on the main looper: displayed, playback began and ended, the verified reward of 10
// "coins" and hidden; the ad is then used up.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial {
    private static final String TAG = "AppLovinSdk";

    private final AppLovinSdk sdk;
    private volatile AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial(AppLovinSdk.getInstance(context));
    }

    public void preload(AppLovinAdLoadListener listener) {
        Log.d(TAG, "preload");
        new Handler(Looper.getMainLooper()).post(() -> {
            String sdkKey = sdk.getSdkKey();
            if (sdkKey == null || sdkKey.isEmpty()) {
                listener.failedToReceiveAd(204);
                return;
            }
            ad = () -> null;
            listener.adReceived(ad);
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        AppLovinAd shown = ad;
        ad = null;
        Log.d(TAG, "show " + (shown != null ? "ad" : "nothing: no ad ready"));
        if (shown == null)
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            displayListener.adDisplayed(shown);
            playbackListener.videoPlaybackBegan(shown);
            playbackListener.videoPlaybackEnded(shown, 100, true);
            Map<String, String> response = new HashMap<>();
            response.put("currency", "coins");
            response.put("amount", "10");
            rewardListener.userRewardVerified(shown, response);
            displayListener.adHidden(shown);
        });
    }
}

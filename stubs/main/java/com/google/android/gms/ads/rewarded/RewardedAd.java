// Stand-in for Google Mobile Ads' rewarded ad; see FullScreenAd for what load and show do. Every
// ad rewards 10 "coins"; the verification user id is logged with the reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private final RewardItem reward = new RewardItem("coins", 10);
    private String userId;

    private RewardedAd(String adUnitId) {
        super("rewarded ad", adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        load(new RewardedAd(adUnitId), callback);
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        userId = options.userId;
    }

    public RewardItem getRewardItem() {
        return reward;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(() -> {
            Log.d(TAG, "reward " + reward.getAmount() + " " + reward.getType() + " to user \"" + userId + "\"");
            listener.onUserEarnedReward(reward);
        });
    }
}

// Stand-in for Google Mobile Ads (play-services-ads, not served here): only the members the app calls; ads load at once, show as blank and reward when shown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    /** Reward of every stand-in ad. */
    public static final int REWARD_AMOUNT = 1;

    private final RewardItem rewardItem = new RewardItem() {
        @Override
        public int getAmount() {
            return REWARD_AMOUNT;
        }
    };

    /** Loads a blank ad; the callback gets it on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public RewardItem getRewardItem() {
        return rewardItem;
    }

    /** Shows nothing and grants the reward at once. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        listener.onUserEarnedReward(rewardItem);
    }
}

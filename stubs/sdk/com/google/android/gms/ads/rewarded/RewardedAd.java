// Stand-in for the Google Mobile Ads SDK, which is not served here: a rewarded ad that loads on the
// main thread and, when shown, grants its reward and is then dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class RewardedAd {
    private FullScreenContentCallback callback;

    private RewardedAd() {}

    public interface OnUserEarnedRewardListener { void onUserEarnedReward(RewardItem rewardItem); }

    public static final class RewardItem {}

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        listener.onUserEarnedReward(new RewardItem());
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}

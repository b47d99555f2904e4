// Stand-in for the TapAd core SDK's reward video: a show plays through at once, posting show,
// reward verify (the request's reward name and amount), complete and close to the main thread.
package com.tapsdk.tapad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapRewardVideoAd {
    final AdRequest request;
    private volatile RewardAdInteractionListener listener;

    TapRewardVideoAd(AdRequest request) { this.request = request; }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { this.listener = listener; }

    public void showRewardVideoAd(Activity activity) {
        // No video plays here and the whole run is reported at once, so valid show, click, skip
        // and video error never fire, while the TapAd SDK plays its video and can report them.
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardAdInteractionListener l = listener;
            if (l == null) return;
            l.onAdShow(this);
            l.onRewardVerify(this, true, request.rewardAmount, request.rewardName, 0, "");
            l.onVideoComplete(this);
            l.onAdClose(this);
        });
    }

    public interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd ad);
        void onAdValidShow(TapRewardVideoAd ad);
        void onAdClick(TapRewardVideoAd ad);
        void onAdClose(TapRewardVideoAd ad);
        void onRewardVerify(TapRewardVideoAd ad, boolean rewarded, int amount, String rewardName, int code, String msg);
        void onSkippedVideo(TapRewardVideoAd ad);
        void onVideoComplete(TapRewardVideoAd ad);
        void onVideoError(TapRewardVideoAd ad);
    }
}

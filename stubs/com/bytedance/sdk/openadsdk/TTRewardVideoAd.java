// Stand-in for the CSJ/GroMore reward video: ready until shown or destroyed; a show plays through at
// once, posting show, reward verify (the slot's reward name and amount), complete and close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

public class TTRewardVideoAd {
    private static final long LIFETIME_MS = 45L * 60L * 1000L;
    final AdSlot slot;
    final long expiresAt = System.currentTimeMillis() + LIFETIME_MS;
    private volatile RewardAdInteractionListener listener;
    private volatile boolean shown, destroyed;
    private final MediationRewardManager manager = new MediationRewardManager() {
        public boolean isReady() { return !shown && !destroyed; }

        public void destroy() { destroyed = true; }
    };

    TTRewardVideoAd(AdSlot slot) { this.slot = slot; }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { this.listener = listener; }

    public MediationRewardManager getMediationManager() { return manager; }

    public long getExpirationTimestamp() { return expiresAt; }

    /**
     * The activity is unused and nothing appears on screen, unlike the real SDK, which opens its
     * own full-screen player and fires these callbacks as the user watches.
     */
    public void showRewardVideoAd(Activity activity) {
        shown = true;
        MediationAdSlot m = slot.mediationAdSlot;
        TTAdSdk.MAIN.post(() -> {
            RewardAdInteractionListener l = listener;
            if (l == null) return;
            l.onAdShow();
            l.onRewardVerify(true, m == null ? 0 : m.getRewardAmount(), m == null ? "" : m.getRewardName(), 0, "");
            l.onVideoComplete();
            l.onAdClose();
        });
    }

    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);
        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extras);
        void onSkippedVideo();
    }
}

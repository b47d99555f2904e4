/*
 * Public reward video handle that forwards show, listener, validity and destroy calls to its
 * mediation reward session. The nested listener receives show, click and close events, plus one
 * reward verdict carrying the amount, name, code and message.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

/**
 * A loaded reward video. Its events are posted to the main thread after showRewardVideoAd
 * returns, so the listener may be set just after the show call.
 */
public final class DirichletRewardVideoAd {
    private final MediationRewardSession session;

    DirichletRewardVideoAd(MediationRewardSession session) {
        this.session = session;
    }

    public void showRewardVideoAd(Activity activity) {
        session.show(activity);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        session.setInteractionListener(listener);
    }

    public boolean isValid() {
        return session.isValid();
    }

    public void destroy() {
        session.destroy();
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onRewardVerify(boolean reward, int amount, String rewardName, int code, String message);

        void onAdClose();

        void onAdClick();
    }
}

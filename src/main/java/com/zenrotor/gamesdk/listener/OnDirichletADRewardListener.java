/*
 * Covers a reward video from load to close. onRewardVideoAdLoad hands over the ad object to show,
 * while load and playback failures come through separate methods.
 */
package com.zenrotor.gamesdk.listener;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

/** YLDirichletRewardAD's load, show and reward events, on the main thread. */
public interface OnDirichletADRewardListener {
    void onRewardVideoAdLoad(DirichletRewardVideoAd ad);

    void onLoadAdError(int code, String message);

    void onVideoError(String message);

    void onAdShow();

    void onRewardVerify(boolean reward, int amount, String rewardName, int code, String message);

    void onAdClose();
}

/*
 * Load and cache hand over the TapRewardVideoAd itself so the game can show it; the other methods
 * are playback events without the ad.
 */
package com.zenrotor.gamesdk.listener;

import com.tapsdk.tapad.TapRewardVideoAd;

/** The game's callbacks for YLTapRewardAD. */
public interface OnTapADRewardListener {
    void onRewardVideoAdLoad(TapRewardVideoAd ad);
    void onRewardVideoCached(TapRewardVideoAd ad);
    void onLoadAdError(int code, String msg);
    void onAdShow();
    void onRewardVerify(boolean reward, int amount, String rewardName, int code, String msg);
    void onSkippedVideo();
    void onVideoComplete();
    void onVideoError();
    void onAdClose();
}

/*
 * Playback events from show to close. There are two reward callbacks: onRewardArrived with a type
 * and a Bundle of extras, and onRewardVerify with name, amount and code.
 */
package com.zenrotor.gamesdk.listener;

import android.os.Bundle;

/** The game's show callbacks for GroMoreADManager. */
public interface OnGMAdRewardListener {
    void onAdShow();
    void onAdVideoBarClick();
    void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extras);
    void onRewardVerify(boolean reward, int amount, String rewardName, int code, String msg);
    void onSkippedVideo();
    void onVideoComplete();
    void onVideoError();
    void onAdClose();
}

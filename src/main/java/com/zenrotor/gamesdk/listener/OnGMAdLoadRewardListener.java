/*
 * Load, cache and error are separate steps; only onError carries a code and text.
 */
package com.zenrotor.gamesdk.listener;

/** The game's load callbacks for GroMoreADManager. */
public interface OnGMAdLoadRewardListener {
    void onRewardVideoAdLoad();
    void onRewardVideoCached();
    void onError(int code, String msg);
}

/*
 * Given the code and message of the show failure; false leaves the default handling in place.
 */
package com.zenrotor.gamesdk.listener;

/** Told when GroMoreADManager has no ad to show; returning true means handled (no toast, no onVideoError). */
public interface OnGMAdShowErrorListener {
    boolean onShowError(int code, String msg);
}

/*
 * Two outcomes for one init: success, or failure carrying a code and message.
 */
package com.zenrotor.gamesdk.listener;

/** The outcome of YLDirichletAD.initDirichletAD. */
public interface OnDirichletADInitListener {
    void onInitSuccess();

    void onInitFail(int code, String message);
}

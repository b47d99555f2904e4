/*
 * Init result, with no detail on either outcome.
 */
package com.zenrotor.gamesdk.listener;

public interface TencentRichAuthInitCallback {
    void onTencentInitSuccess();

    void onTencentInitFailure();
}

/*
 * Token request result: the token with its carrier, a failure message, or a cancel.
 */
package com.zenrotor.gamesdk.listener;

public interface TencentRichAuthCallBack {
    void onTencentTokenSuccess(String token, String carrier);

    void onTencentTokenFailure(String msg);

    void onTencentCancel();
}

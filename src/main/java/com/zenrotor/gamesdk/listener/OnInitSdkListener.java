/*
 * SDK init result; both outcomes carry a code and message as strings.
 */
package com.zenrotor.gamesdk.listener;

public interface OnInitSdkListener {
    void initSuccess(String code, String msg);

    void initError(String code, String msg);
}

/*
 * Publish outcome, notice fetch, appear and disappear, and moment login, each with a single
 * message string.
 */
package com.zenrotor.gamesdk.listener;

public interface TapMomentCallback {
    void publishSuccess(String msg);

    void publishFail(String msg);

    void publishCancel(String msg);

    void getNoticeSuccess(String msg);

    void getNoticeFail(String msg);

    void momentAppear(String msg);

    void momentDisappear(String msg);

    void momentLoginSuccess(String msg);
}

/*
 * Both outcomes carry the same type, so the game can tell which logout succeeded or failed.
 */
package com.zenrotor.gamesdk.listener;

/** type: 1 the game logged out, 2 switch account (login reopens), 3 local only. */
public interface OnLogoutListener {
    void logoutSuccess(int type, String code, String msg);

    void logoutError(int type, String code, String msg);
}

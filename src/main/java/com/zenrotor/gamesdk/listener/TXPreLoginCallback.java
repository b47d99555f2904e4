/*
 * Reports a changed pre-login status, passed as a string rather than a boolean.
 */
package com.zenrotor.gamesdk.listener;

public interface TXPreLoginCallback {
    void onPreLoginStatusChanged(String isPreLogin);
}

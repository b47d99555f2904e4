/*
 * Public code and message, set by the constructor and open to change.
 */
package com.zenrotor.gamesdk.model;

/** Why a login failed. */
public class LoginErrorMsg {
    public int code;
    public String msg;

    public LoginErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}

/*
 * Fields are sent as mem-prefixed params by login. The constructor sets both, and either may be
 * null.
 */
package com.zenrotor.sdkmaster.model;

/** A member and its token (sent as "mem-*"; an account login sends the name and password in them). */
public class Mem {
    public String mem_id;
    public String user_token;

    public Mem(String mem_id, String user_token) {
        this.mem_id = mem_id;
        this.user_token = user_token;
    }
}

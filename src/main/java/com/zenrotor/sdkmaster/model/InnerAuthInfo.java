/*
 * Filled by Gson from the server's answer. Fields missing from the answer keep their defaults, so
 * a status of 0 means none was reported and null strings mean no value.
 */
package com.zenrotor.sdkmaster.model;

/** The member's real-name state; status 2 = verified. */
public class InnerAuthInfo {
    private int status;
    private String real_name;
    private String id_card;
    private String birthday;

    public int getStatus() {
        return status;
    }

    public String getRealName() {
        return real_name;
    }

    public String getId_card() {
        return id_card;
    }

    public String getBirthday() {
        return birthday;
    }
}

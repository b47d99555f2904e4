/*
 * Read-only result of the startUp call holding hb_time, a user token, the oauth_list names, the
 * nested UpInfo and toggle; unfilled values read as 0 or null, so a missing toggle is 0, not 2.
 */
package com.zenrotor.sdkmaster.model;

import java.util.List;

/** The startUp answer. toggle 2 = switch to the alternate settings. */
public class ZenroTorStartUp {
    private int hb_time;
    private String user_token;
    private List<String> oauth_list;
    private UpInfo up_info;
    private int toggle;

    public int getHb_time() {
        return hb_time;
    }

    public String getUser_token() {
        return user_token;
    }

    public List<String> getOauth_list() {
        return oauth_list;
    }

    public UpInfo getUp_info() {
        return up_info;
    }

    public int getToggle() {
        return toggle;
    }
}

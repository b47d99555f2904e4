/*
 * Read-only holder for the update part of the startUp answer; up_status stays 0 and url and
 * content stay null until the fields are filled.
 */
package com.zenrotor.sdkmaster.model;

/** Update info from startUp; up_status 1 = an update is out. */
public class UpInfo {
    private int up_status;
    private String url;
    private String content;

    public int getUp_status() {
        return up_status;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}

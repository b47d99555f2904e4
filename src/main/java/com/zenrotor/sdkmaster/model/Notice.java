/*
 * A notice's title and content, filled by Gson. Either may be null.
 */
package com.zenrotor.sdkmaster.model;

/** A notice from the server (after login, on logout). */
public class Notice {
    public String title;
    public String content;
}

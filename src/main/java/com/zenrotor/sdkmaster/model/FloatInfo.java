/*
 * The float ball's icon and target URL, filled from the server's answer.
 */
package com.zenrotor.sdkmaster.model;

/** The float ball's settings from the login answer. */
public class FloatInfo {
    public String icon;
    public String url;
}

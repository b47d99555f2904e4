/*
 * Login answer whose public fields are read directly; every flag is a String, so callers compare
 * against text such as "1", and nested parts stay null when absent.
 */
package com.zenrotor.sdkmaster.model;

/** A login answer. is_bind "1": a phone must be bound first; url: the real-name page. */
public class User {
    public String mem_id;
    public String user_token;
    public String uid;
    public String cp_user_token;
    public String uuid;
    public String open_id;
    public String union_id;
    public String url;
    public String is_bind;
    public String isShowFloat;
    public FloatInfo float_point;
    public Notice notice;
    public InnerAuthInfo auth_info;
}

/*
 * A phone number and its verification code, sent as sms-prefixed params. The code may be null when
 * only sending.
 */
package com.zenrotor.sdkmaster.model;

/** A phone number and the code sent to it ("sms-*"). */
public class Sms {
    public String mobile;
    public String code;

    public Sms(String mobile, String code) {
        this.mobile = mobile;
        this.code = code;
    }
}

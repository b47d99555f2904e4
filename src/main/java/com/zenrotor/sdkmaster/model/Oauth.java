/*
 * Third-party login credentials, sent as oauth-prefixed params to user/oauth. The constructor sets
 * all three fields.
 */
package com.zenrotor.sdkmaster.model;

/** A third-party login ("oauth-*"): its type (onekey, taptap), access token and open id. */
public class Oauth {
    public String type;
    public String access_token;
    public String openid;

    public Oauth(String type, String access_token, String openid) {
        this.type = type;
        this.access_token = access_token;
        this.openid = openid;
    }
}

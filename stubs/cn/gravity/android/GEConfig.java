// Stand-in for the GravityEngine analytics SDK's start-up config (cn.gravity.android).
package cn.gravity.android;

import android.content.Context;

public class GEConfig {
    private final String accessToken;

    private GEConfig(Context context, String accessToken) {
        this.accessToken = accessToken;
    }

    public static GEConfig getInstance(Context context, String accessToken) {
        return new GEConfig(context, accessToken);
    }

    public String getAccessToken() {
        return accessToken;
    }
}

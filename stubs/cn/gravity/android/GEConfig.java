// Stand-in for the Gravity Engine analytics SDK's start-up config (cn.gravity.android).
package cn.gravity.android;

import android.content.Context;

public class GEConfig {
    private final Context context;
    private final String accessToken;

    private GEConfig(Context context, String accessToken) {
        this.context = context.getApplicationContext();
        this.accessToken = accessToken;
    }

    public static GEConfig getInstance(Context context, String accessToken) {
        return new GEConfig(context, accessToken);
    }

    public Context getContext() {
        return context;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

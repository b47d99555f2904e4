// Stand-in for the CSJ ad SDK's entry point: keeps the init config, starts (answering on the main
// thread: success when an app id was given) and hands out the ad manager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class TTAdSdk {
    private static TTAdConfig sConfig;
    static volatile boolean started;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final TTAdManager MANAGER = new TTAdManager();

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private TTAdSdk() {
    }

    public static boolean init(Context context, TTAdConfig config) {
        sConfig = config;
        return config != null && !TextUtils.isEmpty(config.getAppId());
    }

    public static void start(Callback callback) {
        TTAdConfig config = sConfig;
        MAIN.post(() -> {
            // Only an empty app id fails here, while the real SDK's start can also fail for other
            // reasons, such as the network.
            if (config == null || TextUtils.isEmpty(config.getAppId())) {
                started = false;
                callback.fail(4000, "app id is empty");
            } else {
                started = true;
                callback.success();
            }
        });
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    public static void updateAdConfig(TTAdConfig config) {
        if (sConfig != null && config != null) {
            sConfig.data = config.data;
        }
    }
}

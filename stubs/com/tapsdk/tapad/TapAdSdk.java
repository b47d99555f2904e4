// Stand-in for the TapAd core SDK entry point: keeps the config it is started with.
package com.tapsdk.tapad;

import android.content.Context;

public final class TapAdSdk {
    static volatile TapAdConfig config;

    private TapAdSdk() {}

    public static void init(Context context, TapAdConfig config) {
        // Only the config is kept and the context is ignored, whereas the TapAd SDK starts up with
        // it.
        TapAdSdk.config = config;
    }
}

// Stand-in for the TapAd core SDK's manager: hands out ad loaders.
package com.tapsdk.tapad;

import android.content.Context;

public final class TapAdManager {
    private static final TapAdManager INSTANCE = new TapAdManager();

    public static TapAdManager get() { return INSTANCE; }

    public TapAdNative createAdNative(Context context) { return new TapAdNative(context); }
}

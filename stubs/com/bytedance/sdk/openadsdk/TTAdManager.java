// Stand-in for the CSJ ad SDK's manager: makes ad loaders and reports the SDK version.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    public String getSDKVersion() {
        return "7.8.1.5";
    }
}

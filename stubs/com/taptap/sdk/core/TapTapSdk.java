// Stand-in for the TapTap SDK entry point (com.taptap.sdk.core.TapTapSdk): keeps the options.
package com.taptap.sdk.core;

import android.content.Context;

public class TapTapSdk {
    private static TapTapSdkOptions options;

    public static void init(Context ctx, TapTapSdkOptions sdkOptions) {
        options = sdkOptions;
    }

    /** The options given to init, or null before it. */
    public static TapTapSdkOptions getOptions() { return options; }
}

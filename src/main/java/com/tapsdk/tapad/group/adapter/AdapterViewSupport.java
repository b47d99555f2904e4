/*
 * Static helpers that scale between pixels and density-independent pixels using the context's
 * display density.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/**
 * px/dp conversions from the display density.
 */
public final class AdapterViewSupport {
    private AdapterViewSupport() {
    }

    public static float pxToDp(Context context, float px) {
        // Example at density 2.75: 110 px gives 40 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel; for example, 10 dp at density 1.5 gives 15, and 11 dp at
        // 2.75 gives 30.25, rounded to 30.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float screenWidthDp(Context context) {
        // Example: a 1080 px wide display at density 2.75 gives about 392.7 dp.
        return pxToDp(context, context.getResources().getDisplayMetrics().widthPixels);
    }
}

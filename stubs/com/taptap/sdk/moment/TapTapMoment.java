// Stand-in for the TapTap moments page (com.taptap.sdk.moment.TapTapMoment): open() reports the
// page as shown (code 30000) through the callback, posted to the main thread.
package com.taptap.sdk.moment;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.core.TapTapSdk;

public class TapTapMoment {
    public static final int CALLBACK_CODE_ON_APPEAR = 30000;
    private static TapTapMomentCallback callback;

    public interface TapTapMomentCallback {
        void onCallback(int code, String message);
    }

    public static void setCallback(TapTapMomentCallback momentCallback) {
        callback = momentCallback;
    }

    public static void open() {
        if (TapTapSdk.getOptions() == null) return;
        final TapTapMomentCallback cb = callback;
        if (cb == null) return;
        // No page opens here and only the appear code is posted, whereas the TapTap SDK shows its
        // moments page.
        new Handler(Looper.getMainLooper()).post(() ->
                cb.onCallback(CALLBACK_CODE_ON_APPEAR, "moment page opened for " + TapTapSdk.getOptions().getClientId()));
    }
}

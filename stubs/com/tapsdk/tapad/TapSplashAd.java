// Stand-in for the TapAd core SDK's native splash creative: data built from the request; the
// host draws it and registers its views, whose show and clicks are posted to the main thread.
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TapSplashAd {
    public static final String CREATIVE_URL = "file:///android_asset/tapad/creative.png";
    final AdRequest request;
    private final long expireTime = System.currentTimeMillis() + 30 * 60 * 1000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    TapSplashAd(AdRequest request) { this.request = request; }

    public String getImageUrl() { return CREATIVE_URL; }
    public int getImageWidth() { return 1080; }
    public int getImageHeight() { return 1920; }
    public long getExpireTime() { return expireTime; }
    public boolean isValid() { return !destroyed && System.currentTimeMillis() < expireTime; }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, InteractionListener listener) {
        for (View view : clickViews) view.setOnClickListener(v -> listener.onAdClick(v));
        main.post(() -> { if (!destroyed && container.isShown()) listener.onAdShow(container); });
    }

    public void destroy() { destroyed = true; }

    public interface InteractionListener {
        void onAdShow(View view);
        void onAdClick(View view);
    }
}

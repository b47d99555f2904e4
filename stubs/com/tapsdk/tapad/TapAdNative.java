// Stand-in for the TapAd core SDK's ad loader: answers on the main thread with an ad built from
// the request, or an error when the SDK was not started or the space id is not valid.
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapAdNative {
    public static final int ERROR_NOT_INIT = -1, ERROR_BAD_SPACE = 400;
    final Context context;
    final Handler main = new Handler(Looper.getMainLooper());

    TapAdNative(Context context) { this.context = context; }

    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        // No network request is made: the answer is computed from the request alone, whereas the
        // TapAd SDK fetches the ad from its servers.
        main.post(() -> {
            int code = errorCode(request);
            if (code != 0) {
                listener.onError(code, errorMessage(code, request));
            } else {
                // Load and cached are reported back to back here; the TapAd SDK reports cached
                // only once the video has been downloaded.
                TapRewardVideoAd ad = new TapRewardVideoAd(request);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached(ad);
            }
        });
    }

    /** 0 when the request can be served, else the error code. */
    private int errorCode(AdRequest request) {
        return TapAdSdk.config == null ? ERROR_NOT_INIT : request.spaceId <= 0 ? ERROR_BAD_SPACE : 0;
    }

    private static String errorMessage(int code, AdRequest request) {
        return code == ERROR_NOT_INIT ? "TapAdSdk not initialized" : "invalid space id " + request.spaceId;
    }

    public void loadSplashAd(AdRequest request, SplashAdListener listener) {
        main.post(() -> {
            int code = errorCode(request);
            if (code != 0) listener.onError(code, errorMessage(code, request));
            else listener.onSplashAdLoad(new TapSplashAd(request));
        });
    }

    public void loadInterstitialAd(AdRequest request, InterstitialAdListener listener) {
        main.post(() -> {
            int code = errorCode(request);
            if (code != 0) listener.onError(code, errorMessage(code, request));
            else listener.onInterstitialAdLoad(new TapInterstitialAd(request));
        });
    }

    public void loadBannerAd(AdRequest request, BannerAdListener listener) {
        main.post(() -> {
            int code = errorCode(request);
            if (code != 0) listener.onError(code, errorMessage(code, request));
            else listener.onBannerAdLoad(new TapBannerAd(context, request));
        });
    }

    public interface SplashAdListener {
        void onError(int code, String message);
        void onSplashAdLoad(TapSplashAd ad);
    }

    public interface InterstitialAdListener {
        void onError(int code, String message);
        void onInterstitialAdLoad(TapInterstitialAd ad);
    }

    public interface BannerAdListener {
        void onError(int code, String message);
        void onBannerAdLoad(TapBannerAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TapRewardVideoAd ad);
        void onRewardVideoCached(TapRewardVideoAd ad);
    }
}

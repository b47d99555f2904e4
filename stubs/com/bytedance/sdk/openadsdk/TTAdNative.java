// Stand-in for the CSJ ad SDK's loader: answers on the main thread with ads built from the AdSlot
// (count, code id, sizes), or an error when the SDK was not started or the code id is empty.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        TTAdSdk.MAIN.post(() -> {
            String error = check(slot);
            if (error != null) {
                listener.onError(TTAdSdk.started ? 40006 : 40000, error);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(slot);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /** Null when the slot can be served, else the error message (code 40000 + reason). */
    static String check(AdSlot slot) {
        if (!TTAdSdk.started) return "sdk not started";
        return TextUtils.isEmpty(slot.codeId) ? "code id is empty" : null;
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        TTAdSdk.MAIN.post(() -> {
            String error = check(slot);
            if (error != null) {
                listener.onError(TTAdSdk.started ? 40006 : 40000, error);
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            // These ads are built at once with no network request, unlike the real SDK, which
            // fetches them from its server and can answer with a no-fill error.
            for (int i = 1; i <= Math.max(1, slot.adCount); i++) ads.add(new FeedAd(context, slot, i));
            listener.onFeedAdLoad(ads);
        });
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        TTAdSdk.MAIN.post(() -> {
            String error = check(slot);
            if (error != null) {
                listener.onError(TTAdSdk.started ? 40006 : 40000, error);
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            for (int i = 1; i <= Math.max(1, slot.adCount); i++) ads.add(new ExpressAd(context, slot, i));
            listener.onNativeExpressAdLoad(ads);
        });
    }
}

/*
 * Loads template feed ads through TTAdSdk once initialization has succeeded. It converts the
 * request's pixel size to dp and falls back to the screen width when the width comes out as zero.
 * It then builds one AdSlot and hands each non-null returned ad to the caller, wrapped as a
 * TapCSJExpressFeedSession. SDK load errors reach the callback with the SDK's own code and
 * message.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;

import java.util.ArrayList;
import java.util.List;

public final class TapCSJExpressFeedAdLoader implements AdapterExpressFeedLoader {

    @Override
    public void load(Context ctx, AdapterLoadRequest params, AdapterLoadCallback<AdapterExpressFeedSession> callback) {
        // Reads the flag that TapCSJManagerHolder sets in its start callback; until start
        // succeeds, every load fails at once with code 9999 and no SDK request is made.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        // 转换宽度（dp）
        int expectExpressWidth = (int) AdapterViewSupport.pxToDp(ctx, params.getAcceptedWidthPx());
        // 转换高度（dp）
        int expectExpressHeight = (int) AdapterViewSupport.pxToDp(ctx, params.getAcceptedHeightPx());

        // A width under 1dp truncates to zero, as with a 0px accepted width, and the screen width
        // in dp replaces it; height has no such fallback, so a zero height is passed on as it is.
        if (expectExpressWidth == 0) {
            expectExpressWidth = (int) AdapterViewSupport.screenWidthDp(ctx);
        }

        // The same dp size is used for both the express view size and the image size.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(params.getPlacementId()) //广告位id
                .setAdCount(params.getAdCount()) //请求数量
                .setExpressViewAcceptedSize(expectExpressWidth, expectExpressHeight) //期望模板广告view的size,单位dp
                .setImageAcceptedSize(expectExpressWidth, expectExpressHeight)
                .setAdLoadType(params.isPreload() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .build();
        TTAdSdk.getAdManager().createAdNative(ctx).loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                List<AdapterExpressFeedSession> sessions = new ArrayList<>();
                // Null entries are dropped, so the session list can be shorter than the ad list,
                // or empty, and onSuccess is still called with it.
                if (ads != null) {
                    for (TTNativeExpressAd ad : ads) {
                        if (ad != null) {
                            sessions.add(new TapCSJExpressFeedSession(ad, ctx));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }
        });

    }

}

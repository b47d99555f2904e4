/*
 * Loads self-rendered feed ads through TTAdSdk.loadFeedAd after checking the init flag that
 * TapCSJManagerHolder sets. Each returned TTFeedAd is wrapped in a TapCSJNativeFeedSession for the
 * caller. Unlike the express loader, the accepted size goes to setImageAcceptedSize in pixels,
 * with no dp conversion and no zero-width fallback.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import java.util.ArrayList;
import java.util.List;

public final class TapCSJNativeFeedAdLoader implements AdapterNativeFeedLoader {

    @Override
    public void load(Context ctx, AdapterLoadRequest params, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        // Fails with code 9999 without contacting the SDK until start has succeeded.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(params.getPlacementId())
                .setAdCount(params.getAdCount())
                .setImageAcceptedSize(params.getAcceptedWidthPx(), params.getAcceptedHeightPx())
                .setAdLoadType(params.isPreload() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .build();
        TTAdSdk.getAdManager().createAdNative(ctx).loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {

            @Override
            public void onError(int code, String message) {
                // SDK errors reach the caller with the SDK's own code and message.
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                List<AdapterNativeFeedSession> sessions = new ArrayList<>();
                // Each ad becomes one session, in the order the SDK returned them.
                for (TTFeedAd ad : ads) {
                    sessions.add(new TapCSJNativeFeedSession(ad));
                }
                callback.onSuccess(sessions);
            }
        });
    }

}

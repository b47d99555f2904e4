/*
 * Loads GDT self-rendered ads for a placement and hands the core one session per ad, each given
 * the accepted size and the load context. Loading is refused with code 9999 until the GDT start
 * has succeeded. A no-fill passes GDT's own code and message on.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads GDT self-rendered ads and wraps each non-null result in a TapGDTNativeFeedSession, whose
 * media view gets the accepted size in px.
 */
public final class TapGDTNativeFeedAdLoader implements AdapterNativeFeedLoader {

    @Override
    public void load(Context ctx, AdapterLoadRequest params, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        // Reads the flag set by TapGDTManagerHolder; before a successful start no request is made.
        if (!TapGDTManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        // The listener belongs to this one request; loadData asks for params.getAdCount() ads at
        // once.
        new NativeUnifiedAD(ctx, params.getPlacementId(), new NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> ads) {
                // Null lists and null entries are skipped, so success can carry an empty list; for
                // example, two ads with one null give one session.
                List<AdapterNativeFeedSession> sessions = new ArrayList<>();
                if (ads != null) {
                    for (NativeUnifiedADData ad : ads) {
                        if (ad != null) {
                            sessions.add(new TapGDTNativeFeedSession(ad, params.getAcceptedWidthPx(), params.getAcceptedHeightPx(), ctx));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }

            @Override
            public void onNoAD(AdError error) {
                callback.onFailure(error.getErrorCode(), error.getErrorMsg());
            }
        }).loadData(params.getAdCount());
    }
}

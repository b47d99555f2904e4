// Stand-in for the GDT ad SDK's native loader: answers on the main thread with ads built from the
// placement id and count, or onNoAD when the SDK was not started or the id is empty.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.text.TextUtils;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeUnifiedAD {
    private final String posId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadData(int count) {
        // Unlike the real SDK, nothing is requested from an ad server; the ads are built locally.
        GDTAdSdk.MAIN.post(() -> {
            if (!GDTAdSdk.isInitSuccess()) {
                listener.onNoAD(new AdError(2003, "sdk not started"));
            } else if (TextUtils.isEmpty(posId)) {
                listener.onNoAD(new AdError(4001, "placement id is empty"));
            } else {
                List<NativeUnifiedADData> ads = new ArrayList<>();
                for (int i = 1; i <= Math.max(1, count); i++) ads.add(new UnifiedAdData(posId, i));
                listener.onADLoaded(ads);
            }
        });
    }
}

/*
 * Loads one TapADN banner for a placement and wraps it in a Session whose listener forwards show,
 * click and close to the sink. The placement id becomes the space id through
 * TapTapADNSession.spaceId, and a load error passes TapADN's code and message straight to the
 * callback.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;
import android.view.View;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.Collections;

/** Loads TapADN banners. */
public final class TapTapADNBannerLoader implements AdapterBannerLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterBannerSession> callback) {
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(TapTapADNSession.spaceId(request.getPlacementId())).build();
        TapAdManager.get().createAdNative(context).loadBannerAd(adRequest, new TapAdNative.BannerAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onBannerAdLoad(TapBannerAd ad) {
                // A successful load always yields a one-element list.
                callback.onSuccess(Collections.singletonList(new Session(request.getPlacementId(), ad)));
            }
        });
    }

    static final class Session extends TapTapADNSession implements AdapterBannerSession {
        private final TapBannerAd ad;

        Session(String placementId, TapBannerAd ad) {
            super(placementId);
            this.ad = ad;
            // The listener is set in the constructor, before the session reaches the core; show
            // and click report the banner view read from the ad when the event fires.
            ad.setInteractionListener(new TapBannerAd.InteractionListener() {
                @Override
                public void onAdShow() {
                    sink.onShow(ad.getBannerView());
                }

                @Override
                public void onAdClick() {
                    sink.onClick(ad.getBannerView());
                }

                @Override
                public void onAdClose() {
                    sink.onClose();
                }
            });
        }

        @Override
        public View getBannerView() {
            return ad.getBannerView();
        }
    }
}

/*
 * Turns a mediation interstitial request into a TapAd interstitial load, and wraps each loaded ad
 * in a Session that the mediation shows later. load builds the request from the placement id. The
 * TapAd listener then reports either onFailure with the network's code and message, or onSuccess
 * with a one-element list. show installs the interaction listener before asking the network to
 * show, so show, click and close go to whatever sink is set on the session when each event fires.
 * destroy goes through the base class, so the ad is released at most once.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;

import java.util.Collections;

/** Loads TapADN interstitials, which the network presents itself. */
public final class TapTapADNInterstitialAdLoader implements AdapterInterstitialLoader {
    @Override
    public void load(Context context, AdapterInterstitialLoadRequest request,
                     AdapterLoadCallback<AdapterInterstitialSession> callback) {
        // A placement such as "1001" gives space id 1001; a non-numeric one gives 0 instead of
        // failing locally.
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(TapTapADNSession.spaceId(request.getPlacementId())).build();
        TapAdManager.get().createAdNative(context).loadInterstitialAd(adRequest, new TapAdNative.InterstitialAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onInterstitialAdLoad(TapInterstitialAd ad) {
                // One session per load; the placement id is kept so the session's metadata names
                // the space the ad came from.
                callback.onSuccess(Collections.singletonList(new Session(request.getPlacementId(), ad)));
            }
        });
    }

    static final class Session extends TapTapADNSession implements AdapterHostedInterstitialSession {
        private final TapInterstitialAd ad;

        Session(String placementId, TapInterstitialAd ad) {
            super(placementId);
            this.ad = ad;
        }

        @Override
        public void show(Activity activity) {
            ad.setInteractionListener(new TapInterstitialAd.InteractionListener() {
                @Override
                public void onAdShow() {
                    // The view is read from the ad at event time, so the sink gets whatever view
                    // the network holds as shown then.
                    sink.onShow(ad.getShownView());
                }

                @Override
                public void onAdClick() {
                    sink.onClick(ad.getShownView());
                }

                @Override
                public void onAdClose() {
                    sink.onClose();
                }
            });
            // The listener is set first so the show event cannot fire before it is in place.
            ad.show(activity);
        }

        @Override
        void onDestroy() {
            // Runs once, from the base destroy, and releases the network ad.
            ad.destroy();
        }
    }
}

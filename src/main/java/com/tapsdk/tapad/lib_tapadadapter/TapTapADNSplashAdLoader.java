/*
 * Loads TapAd splash ads and exposes them as native splash sessions. The mediation reads each
 * session's image, size and expiry and draws the creative in its own layout. After load succeeds
 * with one Session, the caller builds that layout and calls bind. bind registers the container and
 * the merged click and creative views with the network, which then reports shows and clicks to the
 * sink. Validity combines the session's destroyed flag with the ad's own check, and destroy
 * releases the ad once.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Loads TapADN splash creatives, which the mediation renders itself. */
public final class TapTapADNSplashAdLoader implements AdapterSplashLoader {
    /**
     * Returned by getImageMode for every session, matching the single image that getImages offers.
     */
    static final int IMAGE_MODE_LARGE = 3;
    /**
     * Returned by getInteractionType for every session.
     */
    static final int INTERACTION_BROWSER = 1;

    @Override
    public void load(Context context, AdapterSplashLoadRequest request,
                     AdapterLoadCallback<AdapterSplashSession> callback) {
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(TapTapADNSession.spaceId(request.getPlacementId())).build();
        TapAdManager.get().createAdNative(context).loadSplashAd(adRequest, new TapAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                callback.onSuccess(Collections.singletonList(new Session(request.getPlacementId(), ad)));
            }
        });
    }

    static final class Session extends TapTapADNSession implements AdapterNativeSplashSession {
        private final TapSplashAd ad;

        Session(String placementId, TapSplashAd ad) {
            super(placementId);
            this.ad = ad;
        }

        @Override
        public void bind(Activity activity, AdapterNativeSplashBinding binding) {
            // Click views come first, and creative views are appended unless already present, so a
            // view in both lists is registered once. For example, clicks [A, B] and creatives [B,
            // C] give [A, B, C].
            List<View> views = new ArrayList<>(binding.getClickViews());
            for (View view : binding.getCreativeViews()) {
                if (!views.contains(view)) {
                    views.add(view);
                }
            }
            // Only show and click are forwarded to the sink, each with the view the network
            // reports.
            ad.registerViewForInteraction(binding.getContainer(), views, new TapSplashAd.InteractionListener() {
                @Override
                public void onAdShow(View view) {
                    sink.onShow(view);
                }

                @Override
                public void onAdClick(View view) {
                    sink.onClick(view);
                }
            });
        }

        /**
         * The views registered in bind stay as they are; this always returns false.
         */
        @Override
        public boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews,
                                                    List<View> directDownloadViews) {
            return false;
        }

        @Override
        public View getMediaView(Context context) {
            // No media view; the creative is the image from getImages.
            return null;
        }

        @Override
        public List<String> getDecisionTags() {
            return Collections.emptyList();
        }

        @Override
        public List<AdapterNativeImage> getImages() {
            // One image, with the URL and size the ad reports; the caller lays it out itself.
            return Collections.singletonList(new AdapterNativeImage(ad.getImageUrl(), ad.getImageWidth(),
                    ad.getImageHeight()));
        }

        @Override
        public int getImageMode() {
            return IMAGE_MODE_LARGE;
        }

        @Override
        public int getInteractionType() {
            return INTERACTION_BROWSER;
        }

        @Override
        public boolean supportsVideoMuteControl() {
            return false;
        }

        @Override
        public void setVideoMuted(boolean muted) {
        }

        @Override
        public long getExpirationTimestamp() {
            // Passed through from the ad unchanged.
            return ad.getExpireTime();
        }

        @Override
        public boolean isValid() {
            // Both must hold. A destroyed session is invalid even if the ad still reports valid,
            // and the ad's own check can make a live session invalid.
            return super.isValid() && ad.isValid();
        }

        @Override
        void onDestroy() {
            // Called at most once, through destroy in the base class.
            ad.destroy();
        }
    }
}

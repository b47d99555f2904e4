/*
 * Loads TapAd reward videos for the mediation and adapts their playback events to the session's
 * event sink. load puts the placement and reward details into the request. Success is reported
 * only once the video is cached, and a network error goes straight to onFailure. The resulting
 * Session installs its listener on show and then starts playback, so each later event goes to the
 * sink current when it fires.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import java.util.Collections;

/** Loads TapADN reward videos; the reward name, amount, user and extra go to the network for its reward callback. */
public final class TapTapADNRewardedAdLoader implements AdapterRewardLoader {
    @Override
    public void load(Context context, AdapterRewardLoadRequest request,
                     AdapterLoadCallback<AdapterRewardSession> callback) {
        // The space id comes from the same numeric parse as the other loaders, so a non-numeric
        // placement loads with space id 0.
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(TapTapADNSession.spaceId(request.getPlacementId()))
                .withRewardName(request.getRewardName())
                .withRewardAmount(request.getRewardAmount())
                .withUserId(request.getUserId())
                .withExtra1(request.getExtra1())
                .build();
        TapAdManager.get().createAdNative(context).loadRewardVideoAd(adRequest, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            // Nothing is reported here; success waits for onRewardVideoCached, so the mediation
            // only receives a session whose video the network has cached. If neither caching nor
            // an error follows, the load callback is never called.
            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd ad) {
                // One session per load, carrying the placement id for its metadata.
                callback.onSuccess(Collections.singletonList(new Session(request.getPlacementId(), ad)));
            }
        });
    }

    static final class Session extends TapTapADNSession implements AdapterRewardSession {
        private final TapRewardVideoAd ad;

        Session(String placementId, TapRewardVideoAd ad) {
            super(placementId);
            this.ad = ad;
        }

        @Override
        public void show(Activity activity) {
            ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow(TapRewardVideoAd a) {
                    // Unlike the interstitial, no view is passed for show or click; the sink
                    // receives null.
                    sink.onShow(null);
                }

                // A valid show is not forwarded; only the plain show counts as the sink's show
                // event.
                @Override
                public void onAdValidShow(TapRewardVideoAd a) {
                }

                @Override
                public void onAdClick(TapRewardVideoAd a) {
                    sink.onClick(null);
                }

                @Override
                public void onAdClose(TapRewardVideoAd a) {
                    sink.onClose();
                }

                @Override
                public void onRewardVerify(TapRewardVideoAd a, boolean rewarded, int amount, String rewardName,
                                           int code, String msg) {
                    // The network's verify result is forwarded field for field; this session does
                    // not judge it.
                    sink.onRewardVerify(rewarded, amount, rewardName, code, msg);
                }

                @Override
                public void onSkippedVideo(TapRewardVideoAd a) {
                    sink.onSkip();
                }

                @Override
                public void onVideoComplete(TapRewardVideoAd a) {
                    // Completion is reported with 0 as its value; no duration or position is taken
                    // from the ad.
                    sink.onVideoComplete(0L);
                }

                @Override
                public void onVideoError(TapRewardVideoAd a) {
                    // The listener supplies no code or message, so the sink gets -1 and a fixed
                    // text.
                    sink.onVideoFailure(-1, "TapADN video error");
                }
            });
            // Playback starts only after the listener is set, so the first show event is not
            // missed.
            ad.showRewardVideoAd(activity);
        }
    }
}

/*
 * Shows ads by loading them and presenting them right away, with a per-space pool for reward
 * videos. preloadReward and its load callbacks keep two collections under the shell's lock:
 * loadingRewards marks spaces with a request in flight, and pooledRewards holds the loaded ads.
 * showReward takes the pooled ad if it is still valid and otherwise loads one on demand; every
 * reward show then starts a preload for the same space. Splash, banner and interstitial ads are
 * not pooled: each call loads once, then either shows the ad or passes the error to the listener.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The load-and-show ("auto") ads of one DirichletAdNative. Reward ads are pooled: one preloaded
 * ad per ad space, shown by the next auto show, which then preloads the next one.
 */
final class MediationAutoPoolShell {
    private final DirichletAdNative adNative;
    /**
     * Holds at most one ad per space id. An entry is removed when it is taken, so two shows never
     * get the same pooled ad.
     */
    private final Map<Long, DirichletRewardVideoAd> pooledRewards = new HashMap<>();
    /**
     * Space ids with a preload in flight. add returning false is what stops a second preload for
     * the same space.
     */
    private final Set<Long> loadingRewards = new HashSet<>();

    MediationAutoPoolShell(Context context, DirichletAdNative adNative) {
        this.adNative = adNative;
    }

    /** Loads a reward ad into the pool unless the space already has one or is loading one. */
    void preloadReward(DirichletAdRequest request) {
        synchronized (this) {
            if (request == null || pooledRewards.containsKey(request.spaceId)
                    || !loadingRewards.add(request.spaceId)) {
                return;
            }
        }
        adNative.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                synchronized (MediationAutoPoolShell.this) {
                    loadingRewards.remove(request.spaceId);
                    pooledRewards.put(request.spaceId, ad);
                }
            }

            @Override
            public void onError(int code, String message) {
                // On error only the loading mark is cleared, so the next show or preload for the
                // space can try again.
                synchronized (MediationAutoPoolShell.this) {
                    loadingRewards.remove(request.spaceId);
                }
            }
        });
    }

    void showReward(DirichletAdRequest request, Activity activity, DirichletAdNative.RewardVideoAutoAdListener listener) {
        DirichletRewardVideoAd pooled;
        synchronized (this) {
            // The ad is removed rather than read, so an invalid pooled ad is dropped here and
            // replaced by the on-demand load below.
            pooled = request == null ? null : pooledRewards.remove(request.spaceId);
        }
        if (pooled != null && pooled.isValid()) {
            showReward(pooled, request, activity, listener);
            return;
        }
        // Reached when nothing is pooled or the pooled ad is no longer valid. The ad loaded here
        // is shown directly and is not pooled.
        adNative.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                showReward(ad, request, activity, listener);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    /**
     * The listener is attached before the show so no event of the show is missed. The preload then
     * refills the space, and it does nothing if an ad is already pooled or loading there.
     */
    private void showReward(DirichletRewardVideoAd ad, DirichletAdRequest request, Activity activity,
                            DirichletAdNative.RewardVideoAutoAdListener listener) {
        ad.setRewardAdInteractionListener(listener);
        ad.showRewardVideoAd(activity);
        preloadReward(request);
    }

    void showSplash(DirichletAdRequest request, ViewGroup container, DirichletAdNative.SplashAutoAdListener listener) {
        adNative.loadSplashAd(request, new DirichletAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(DirichletSplashAd ad) {
                ad.setSplashInteractionListener(listener);
                ad.show(container);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    void showBanner(DirichletAdRequest request, Context context, ViewGroup container,
                    DirichletAdNative.BannerAutoAdListener listener) {
        // Checked before loading so a missing context fails at once through the listener with code
        // -1.
        if (context == null) {
            listener.onError(-1, "context 已被回收");
            return;
        }
        adNative.loadBannerAd(request, new DirichletAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                ad.setBannerInteractionListener(listener);
                // The container is cleared first so each loaded banner replaces the view shown
                // before it.
                container.removeAllViews();
                container.addView(ad.getBannerView());
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    void showInterstitial(DirichletAdRequest request, Activity activity,
                          DirichletAdNative.InterstitialAutoAdListener listener) {
        adNative.loadInterstitialAd(request, new DirichletAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                ad.setInteractionListener(listener);
                ad.show(activity);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }
}

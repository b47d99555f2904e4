/*
 * Runs one mediation load per request on the IO executor and turns the returned candidate list
 * into the format-specific ad that each listener expects. Single-ad formats take the first
 * candidate, feed formats convert every candidate in order, and all failures reach onError through
 * one shared helper. Automatic show methods and reward preloading are delegated to a pool shell
 * built with the same Context.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.MediationAdFactory;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class DirichletAdNativeImpl implements DirichletAdNative {
    /**
     * Held weakly so this object does not keep the Context alive; get() may return null once it is
     * collected.
     */
    private final WeakReference<Context> contextWeakReference;
    private final MediationAutoPoolShell autoPool;

    public DirichletAdNativeImpl(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
        this.autoPool = new MediationAutoPoolShell(context, this);
    }

    /**
     * Uses the ClientException code when present and -1 otherwise; a null exception or null
     * message gives an empty message, so e == null reports (-1, "").
     */
    private static void reportLoadFailure(CommonListener callback, Exception e) {
        callback.onError(e instanceof ClientException ? ((ClientException) e).code : -1, e != null && e.getMessage() != null ? e.getMessage() : "");
    }

    private void load(AdType adType, DirichletAdRequest adRequest, Callback<List<DirichletAd>> callback) {
        // Read once per load, so the task sees the Context as it was when load was called.
        Context context = contextWeakReference.get();
        boolean accepted = AsyncExecutor.tryExecuteIO(() -> MediationAdapterLoadHost.load(context, adType, adRequest, callback));
        // When the IO executor refuses the task, the callback still fires once, on the main
        // thread, with code 3006.
        if (!accepted) {
            AsyncExecutor.runOnMain(() -> callback.onFail(new ClientException(3006, "adapter load executor is saturated")));
        }
    }

    @Override
    public void loadSplashAd(DirichletAdRequest adRequest, SplashAdListener splashAdListener) {
        load(AdType.SplashAd, adRequest, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> list) {
                // Only the first candidate becomes the splash ad; any further candidates are not
                // used.
                splashAdListener.onSplashAdLoad(MediationAdFactory.splash(list.get(0)));
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(splashAdListener, e);
            }
        });
    }

    @Override
    public void loadBannerAd(DirichletAdRequest adRequest, BannerAdListener bannerAdListener) {
        load(AdType.Banner, adRequest, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> list) {
                // Like splash, only the first candidate is wrapped as the banner.
                bannerAdListener.onBannerAdLoad(MediationAdFactory.banner(list.get(0)));
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(bannerAdListener, e);
            }
        });
    }

    @Override
    public void loadNativeFeedAd(DirichletAdRequest adRequest, NativeFeedAdListener feedAdNativeAdListener) {
        load(AdType.NativeFeedAd, adRequest, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> list) {
                ArrayList<DirichletNativeFeedAd> dirichletNativeFeedAds = new ArrayList<>();

                // Every candidate is converted and keeps its position, so three candidates give a
                // list of three native ads.
                for (DirichletAd ad : list) {
                    dirichletNativeFeedAds.add(MediationAdFactory.nativeFeed(ad));
                }

                feedAdNativeAdListener.onNativeFeedAdLoad(dirichletNativeFeedAds);
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(feedAdNativeAdListener, e);
            }
        });
    }

    @Override
    public void loadExpressFeedAd(DirichletAdRequest adRequest, NativeExpressAdListener nativeExpressAdListener) {
        load(AdType.ExpressFeedAd, adRequest, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> list) {
                ArrayList<DirichletExpressFeedAd> feedAds = new ArrayList<>();
                // Same projection as the native feed: one express ad per candidate, in list order.
                for (DirichletAd mediationAd : list) {
                    feedAds.add(MediationAdFactory.expressFeed(mediationAd));
                }

                nativeExpressAdListener.onExpressFeedAdLoad(feedAds);
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(nativeExpressAdListener, e);
            }
        });
    }

    @Override
    public void loadInterstitialAd(DirichletAdRequest adRequest, InterstitialAdListener interstitialAdListener) {
        load(AdType.InterstitialAd, adRequest, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> list) {
                interstitialAdListener.onInterstitialAdLoad(MediationAdFactory.interstitial(list.get(0)));
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(interstitialAdListener, e);
            }
        });
    }

    @Override
    public void loadRewardVideoAd(DirichletAdRequest adRequest, RewardVideoAdListener rewardVideoAdListener) {
        load(AdType.RewardedAd, adRequest, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> list) {
                DirichletRewardVideoAd rewardVideoAd;
                try {
                    // A null or empty list is turned into an exception so it takes the same
                    // cleanup and error path as a failed projection.
                    if (list == null || list.isEmpty()) {
                        throw new IllegalArgumentException("empty mediation candidates");
                    }
                    rewardVideoAd = MediationAdFactory.reward(list.get(0));
                } catch (Throwable throwable) {
                    // release every candidate before reporting the failure
                    if (list != null) {
                        // Destroys each non-null candidate inside its own try, so one failing
                        // destroy does not stop the rest before the error is reported.
                        for (DirichletAd mediationAd : list) {
                            if (mediationAd == null) {
                                continue;
                            }
                            try {
                                mediationAd.destroy();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // Example: an empty list reports code 3006 with the message "reward result
                    // projection failed: IllegalArgumentException".
                    reportLoadFailure(rewardVideoAdListener, new ClientException(
                            3006,
                            "reward result projection failed: " + throwable.getClass().getSimpleName()));
                    // Returns here so the listener never receives both an error and a loaded ad.
                    return;
                }
                rewardVideoAdListener.onRewardVideoAdLoad(rewardVideoAd);
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(rewardVideoAdListener, e);
            }
        });
    }

    @Override
    public void preLoad(DirichletAdRequest adRequest, int adType) {
        // Only reward ads are preloaded; any other type is ignored.
        if (adType == AdType.RewardedAd.value) {
            // Uses the same pool object that showRewardVideoAutoAd uses.
            autoPool.preloadReward(adRequest);
        }
    }

    @Override
    public void showSplashAutoAd(DirichletAdRequest adRequest, ViewGroup container, SplashAutoAdListener autoAdListener) {
        this.autoPool.showSplash(adRequest, container, autoAdListener);
    }

    @Override
    public void showBannerAutoAd(DirichletAdRequest adRequest, ViewGroup container, BannerAutoAdListener autoAdListener) {
        // Unlike the other show methods, banner passes the weakly held Context, which may be null
        // if it was collected.
        this.autoPool.showBanner(adRequest, contextWeakReference.get(), container, autoAdListener);
    }

    @Override
    public void showRewardVideoAutoAd(DirichletAdRequest adRequest, Activity activity, RewardVideoAutoAdListener autoAdListener) {
        // Passes through the Activity supplied by the caller, not the stored Context.
        this.autoPool.showReward(adRequest, activity, autoAdListener);
    }

    @Override
    public void showInterstitialAutoAd(DirichletAdRequest adRequest, Activity activity, InterstitialAutoAdListener autoAdListener) {
        this.autoPool.showInterstitial(adRequest, activity, autoAdListener);
    }
}

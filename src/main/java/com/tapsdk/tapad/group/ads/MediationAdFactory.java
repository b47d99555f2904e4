/*
 * Two-step bridge between adapters and the public API. A loader first wraps an adapter session
 * with a *Candidate method; bindLoadedCandidate then stamps the load identity on it. When the
 * candidate is handed out, the matching public-ad method wraps it in the public type and links the
 * two through setOuterAd. Each public-ad method casts its argument, so it only works on a
 * candidate made by the matching *Candidate method.
 */
package com.tapsdk.tapad.group.ads;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

/**
 * Turns adapter sessions into mediation candidates (*Candidate) and loaded candidates into the
 * public ads (splash, banner, interstitial, reward, nativeFeed, expressFeed). A candidate is
 * wrapped once; the public ad is what its listeners receive as "the ad".
 */
public final class MediationAdFactory {
    private MediationAdFactory() {
    }

    public static DirichletAd bannerCandidate(AdapterBannerSession session) {
        return new MediationBannerSession(session);
    }

    public static DirichletAd interstitialCandidate(AdapterInterstitialSession session) {
        return new MediationInterstitialSession(session);
    }

    /** Only self-rendered splash sessions are shown by the mediation; others are refused. */
    public static DirichletAd splashCandidate(AdapterSplashSession session) {
        // Any other splash session ends here with an IllegalArgumentException and never becomes a
        // candidate, so the loader must treat that exception as a failed route.
        if (session instanceof AdapterNativeSplashSession) {
            return new MediationNativeSplashSession((AdapterNativeSplashSession) session);
        }
        throw new IllegalArgumentException("splash session has no presentation capability");
    }

    public static DirichletAd rewardCandidate(AdapterRewardSession session) {
        return new MediationRewardSession(session);
    }

    public static boolean bindLoadedCandidate(DirichletAd candidate, String requestId, AdNetworkType networkType,
                                              boolean doubleWindow, int nativeSplashClosePosition,
                                              DirichletAdRequest request, String trackId, int routeKey,
                                              long attemptId, int index, long delayMs) {
        // Any other candidate type gives false without binding; otherwise the result is the
        // candidate's own bind, which is false when it is already bound, destroyed or no longer
        // valid.
        return candidate instanceof AdapterAdCandidate && ((AdapterAdCandidate<?>) candidate).bind(requestId,
                networkType, doubleWindow, nativeSplashClosePosition, request, trackId, routeKey, attemptId,
                index, delayMs);
    }

    public static DirichletSplashAd splash(DirichletAd candidate) {
        // The cast throws ClassCastException when the candidate came from another *Candidate
        // method, for example a banner candidate passed here.
        MediationSplashSession session = (MediationSplashSession) candidate;
        return linked(session, new DirichletSplashAd(session));
    }

    public static DirichletBannerAd banner(DirichletAd candidate) {
        MediationBannerSession session = (MediationBannerSession) candidate;
        return linked(session, new DirichletBannerAd(session));
    }

    public static DirichletInterstitialAd interstitial(DirichletAd candidate) {
        MediationInterstitialSession session = (MediationInterstitialSession) candidate;
        return linked(session, new DirichletInterstitialAd(session));
    }

    public static DirichletRewardVideoAd reward(DirichletAd candidate) {
        MediationRewardSession session = (MediationRewardSession) candidate;
        return linked(session, new DirichletRewardVideoAd(session));
    }

    // Feed ads (native and express).
    public static DirichletAd nativeFeedCandidate(AdapterNativeFeedSession session) {
        // Feed candidates take no kind check: every native feed session and every express feed
        // session is accepted as given.
        return new MediationNativeFeedSession(session);
    }

    public static DirichletAd expressFeedCandidate(AdapterExpressFeedSession session) {
        return new MediationExpressFeedSession(session);
    }

    public static DirichletNativeFeedAd nativeFeed(DirichletAd candidate) {
        MediationNativeFeedSession session = (MediationNativeFeedSession) candidate;
        return linked(session, new DirichletNativeFeedAd(session));
    }

    public static DirichletExpressFeedAd expressFeed(DirichletAd candidate) {
        MediationExpressFeedSession session = (MediationExpressFeedSession) candidate;
        return linked(session, new DirichletExpressFeedAd(session));
    }

    /** Links the public ad back to its session, so the session's listeners receive it as "the ad". */
    private static <A> A linked(AdapterAdCandidate<?> session, A ad) {
        // The session keeps only the last public ad set, so wrapping the same candidate twice
        // leaves it pointing at the second wrapper.
        session.setOuterAd(ad);
        return ad;
    }
}

/*
 * Public interstitial handle; each call forwards to its mediation interstitial session, which
 * reports show, click and close through the nested listener.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

/** A loaded interstitial; show it over the given Activity. */
public final class DirichletInterstitialAd {
    private final MediationInterstitialSession session;

    DirichletInterstitialAd(MediationInterstitialSession session) {
        this.session = session;
    }

    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        session.setInteractionListener(listener);
    }

    public void show(Activity activity) {
        session.show(activity);
    }

    public void destroy() {
        session.destroy();
    }

    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }
}

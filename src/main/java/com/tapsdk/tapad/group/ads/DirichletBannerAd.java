/*
 * Public banner handle that forwards every call to its mediation banner session. The nested
 * listener receives that session's show, click and close events.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

/** A loaded banner: add its view to the layout; it reports show once it is on screen. */
public final class DirichletBannerAd {
    private final MediationBannerSession session;

    DirichletBannerAd(MediationBannerSession session) {
        this.session = session;
    }

    public View getBannerView() {
        return session.getBannerView();
    }

    public void setBannerInteractionListener(BannerInteractionListener listener) {
        session.setInteractionListener(listener);
    }

    public void destroy() {
        session.destroy();
    }

    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }
}

/*
 * Public splash handle: the listener and the host's full-screen container pass straight to its
 * mediation splash session, which renders, shows and reports the splash's life through the nested
 * listener. Show is meant to be called once the listener is set.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;
import android.view.ViewGroup;

/** A loaded splash ad; show it into the app's full-screen container on the main thread. */
public final class DirichletSplashAd {
    private final MediationSplashSession session;

    DirichletSplashAd(MediationSplashSession session) {
        this.session = session;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        session.setInteractionListener(listener);
    }

    /**
     * The container is handed over as given; the session fills it with the splash view.
     */
    public void show(ViewGroup container) {
        session.show(container);
    }

    public void destroy() {
        session.destroy();
    }

    /** The splash ends with exactly one of onAdTimeOver or onAdClose (a skip gives onAdSkip, then onAdClose). */
    public interface AdInteractionListener {
        void onRenderSuccess(View view);

        void onRenderFail(int code, String message);

        void onAdShow();

        void onAdClick();

        void onAdSkip();

        void onAdTimeOver();

        void onAdClose();
    }
}

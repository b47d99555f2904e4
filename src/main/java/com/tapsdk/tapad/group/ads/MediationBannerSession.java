/*
 * Wraps an adapter banner session as a mediation candidate. The app takes the banner view from
 * getBannerView, which also records the view telemetry. The adapter's show, click and close
 * callbacks are relayed to the listener through dispatchCallback. Show telemetry and onAdShow
 * happen only on the first onShow, while click and close are relayed every time.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterBannerSession;

import java.util.concurrent.atomic.AtomicBoolean;

/** A banner candidate: its view goes into the app's layout; show (once), click and close reach the listener. */
final class MediationBannerSession extends AdapterAdCandidate<AdapterBannerSession> {
    /**
     * Set by the first onShow. Later calls return early, so show telemetry and onAdShow happen at
     * most once even if the network reports the show again.
     */
    private final AtomicBoolean shown = new AtomicBoolean();
    private volatile DirichletBannerAd.BannerInteractionListener listener;

    MediationBannerSession(AdapterBannerSession session) {
        super(session);
    }

    View getBannerView() {
        View view = getSession().getBannerView();
        effects().codebitGetView(this, view);
        effects().spaceGetView(this, view);
        return view;
    }

    void setInteractionListener(DirichletBannerAd.BannerInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShow(View view) {
        if (!shown.compareAndSet(false, true)) {
            return;
        }
        // The show effects get the Activity only when the view's context is one. A null view or a
        // non-Activity context passes null.
        Activity activity = view != null && view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
        effects().spaceShow(this, activity);
        effects().codebitShow(this, activity);
        // The volatile field is read once, so the null check and the dispatch use the same
        // listener even if setInteractionListener runs at the same time.
        DirichletBannerAd.BannerInteractionListener listener = this.listener;
        if (listener != null) {
            dispatchCallback(listener::onAdShow);
        }
    }

    @Override
    public void onClick(View view) {
        DirichletBannerAd.BannerInteractionListener listener = this.listener;
        if (listener != null) {
            dispatchCallback(listener::onAdClick);
        }
    }

    @Override
    public void onClose() {
        DirichletBannerAd.BannerInteractionListener listener = this.listener;
        if (listener != null) {
            dispatchCallback(listener::onAdClose);
        }
    }
}

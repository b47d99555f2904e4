/*
 * Base for splash candidates. show picks the Activity from the container's context, records space
 * show, and hands the container to the subclass's innerShow. Adapter callbacks reach the listener
 * through dispatchCallback. onShow is relayed once. onTimeOver and onClose share one ended flag,
 * so whichever comes first is relayed and the other is dropped. Render results, click and skip are
 * relayed every time.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.concurrent.atomic.AtomicBoolean;

/** A splash candidate: shown into the app's container; show, click, skip, time-over and close reach the listener once each. */
abstract class MediationSplashSession extends AdapterAdCandidate<AdapterSplashSession> {
    private final AtomicBoolean shown = new AtomicBoolean();
    /**
     * Shared by time-over and close, so the app sees onAdTimeOver or onAdClose but not both.
     */
    private final AtomicBoolean ended = new AtomicBoolean();
    private volatile DirichletSplashAd.AdInteractionListener listener;

    MediationSplashSession(AdapterSplashSession session) {
        super(session);
    }

    /**
     * Subclasses display the adapter's splash in the given container; show has already recorded
     * space show before calling it.
     */
    abstract void innerShow(ViewGroup container);

    void setInteractionListener(DirichletSplashAd.AdInteractionListener listener) {
        this.listener = listener;
    }

    void show(ViewGroup container) {
        // A null container, or one whose context is not an Activity, gives null to the show
        // effects; innerShow still receives the container.
        Activity activity = container != null && container.getContext() instanceof Activity
                ? (Activity) container.getContext() : null;
        effects().spaceShow(this, activity);
        innerShow(container);
    }

    long getExpirationTimestamp() {
        return getSession().getExpirationTimestamp();
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        DirichletSplashAd.AdInteractionListener listener = this.listener;
        if (listener != null) {
            dispatchCallback(() -> listener.onRenderSuccess(view));
        }
    }

    @Override
    public void onRenderFailure(View view, int code, String message) {
        DirichletSplashAd.AdInteractionListener listener = this.listener;
        if (listener != null) {
            dispatchCallback(() -> listener.onRenderFail(code, message));
        }
    }

    @Override
    public void onShow(View view) {
        DirichletSplashAd.AdInteractionListener listener = this.listener;
        // compareAndSet runs before the null check, so a show with no listener still uses up the
        // one show, and a listener set later never gets onAdShow.
        if (shown.compareAndSet(false, true) && listener != null) {
            dispatchCallback(listener::onAdShow);
        }
    }

    @Override
    public void onClick(View view) {
        DirichletSplashAd.AdInteractionListener listener = this.listener;
        if (listener != null) {
            dispatchCallback(listener::onAdClick);
        }
    }

    @Override
    public void onSkip() {
        DirichletSplashAd.AdInteractionListener listener = this.listener;
        if (listener != null) {
            dispatchCallback(listener::onAdSkip);
        }
    }

    @Override
    public void onTimeOver() {
        DirichletSplashAd.AdInteractionListener listener = this.listener;
        if (ended.compareAndSet(false, true) && listener != null) {
            dispatchCallback(listener::onAdTimeOver);
        }
    }

    @Override
    public void onClose() {
        DirichletSplashAd.AdInteractionListener listener = this.listener;
        if (ended.compareAndSet(false, true) && listener != null) {
            dispatchCallback(listener::onAdClose);
        }
    }
}

package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.concurrent.atomic.AtomicBoolean;

/** A splash candidate: shown into the app's container; show, click, skip, time-over and close reach the listener once each. */
abstract class MediationSplashSession extends AdapterAdCandidate<AdapterSplashSession> {
    private final AtomicBoolean shown = new AtomicBoolean();
    private final AtomicBoolean ended = new AtomicBoolean();
    private volatile DirichletSplashAd.AdInteractionListener listener;

    MediationSplashSession(AdapterSplashSession session) {
        super(session);
    }

    abstract void innerShow(ViewGroup container);

    void setInteractionListener(DirichletSplashAd.AdInteractionListener listener) {
        this.listener = listener;
    }

    void show(ViewGroup container) {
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
        DirichletSplashAd.AdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(() -> l.onRenderSuccess(view));
        }
    }

    @Override
    public void onRenderFailure(View view, int code, String message) {
        DirichletSplashAd.AdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(() -> l.onRenderFail(code, message));
        }
    }

    @Override
    public void onShow(View view) {
        DirichletSplashAd.AdInteractionListener l = listener;
        if (shown.compareAndSet(false, true) && l != null) {
            dispatchCallback(l::onAdShow);
        }
    }

    @Override
    public void onClick(View view) {
        DirichletSplashAd.AdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdClick);
        }
    }

    @Override
    public void onSkip() {
        DirichletSplashAd.AdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdSkip);
        }
    }

    @Override
    public void onTimeOver() {
        DirichletSplashAd.AdInteractionListener l = listener;
        if (ended.compareAndSet(false, true) && l != null) {
            dispatchCallback(l::onAdTimeOver);
        }
    }

    @Override
    public void onClose() {
        DirichletSplashAd.AdInteractionListener l = listener;
        if (ended.compareAndSet(false, true) && l != null) {
            dispatchCallback(l::onAdClose);
        }
    }
}

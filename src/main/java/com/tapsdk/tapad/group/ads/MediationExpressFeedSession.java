/*
 * Adapts an adapter express feed session to the public DirichletExpressFeedAd. The app takes the
 * view through getExpressAdView, which records view telemetry, and calls render. The adapter's
 * render, show, click and close callbacks first run the base class handling, then reach the
 * listener through dispatchCallback with the outer ad as the first argument. onShow runs both its
 * base handling and the listener call only once.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Exposes an adapter express feed session to the public express ad and forwards its render,
 * show (once), click and close events to the listener on the main thread.
 */
final class MediationExpressFeedSession extends AdapterAdCandidate<AdapterExpressFeedSession> {

    /**
     * Guards onShow, so both super.onShow and onAdShow run once and repeats are ignored.
     */
    private final AtomicBoolean didNotifyShow = new AtomicBoolean(false);
    private volatile DirichletExpressFeedAd.ExpressAdInteractionListener listener;

    MediationExpressFeedSession(AdapterExpressFeedSession session) {
        super(session);
    }

    View getExpressAdView() {
        View view = getSession().getExpressAdView();
        effects().codebitGetView(this, view);
        effects().spaceGetView(this, view);
        return view;
    }

    void render() {
        getSession().render();
    }

    void setExpressInteractionListener(DirichletExpressFeedAd.ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Called inside the dispatched lambdas, so the outer ad is read when the callback runs, not
     * when the event arrives. The cast throws ClassCastException if the outer ad is of another
     * type.
     */
    private DirichletExpressFeedAd outer() {
        return (DirichletExpressFeedAd) getOuterAd();
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // The base handling runs first, on the calling thread, before the listener call is posted.
        super.onRenderSuccess(view, width, height);
        DirichletExpressFeedAd.ExpressAdInteractionListener listener = this.listener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(() -> listener.onRenderSuccess(outer(), view, width, height));
        }
    }

    @Override
    public void onRenderFailure(View view, int code, String message) {
        super.onRenderFailure(view, code, message);
        DirichletExpressFeedAd.ExpressAdInteractionListener listener = this.listener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(() -> listener.onRenderFail(outer(), code, message));
        }
    }

    @Override
    public void onShow(View view) {
        if (didNotifyShow.compareAndSet(false, true)) {
            super.onShow(view);
            DirichletExpressFeedAd.ExpressAdInteractionListener listener = this.listener;
            if (listener != null) {
                AdapterAdCandidate.dispatchCallback(() -> listener.onAdShow(outer()));
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DirichletExpressFeedAd.ExpressAdInteractionListener listener = this.listener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(() -> listener.onAdClick(outer()));
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        DirichletExpressFeedAd.ExpressAdInteractionListener listener = this.listener;
        if (listener != null) {
            AdapterAdCandidate.dispatchCallback(() -> listener.onAdClose(outer()));
        }
    }
}

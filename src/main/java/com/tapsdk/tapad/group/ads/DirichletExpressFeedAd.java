/*
 * Public template-feed handle that forwards view access, rendering, listener registration and
 * destroy to its mediation session. Because the factory links this ad to that session, the session
 * can pass it back to the listener.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

/**
 * A template feed ad: the network renders the view; the app adds it to its layout.
 */
public final class DirichletExpressFeedAd {
    private final MediationExpressFeedSession session;

    DirichletExpressFeedAd(MediationExpressFeedSession session) {
        this.session = session;
    }

    public View getExpressAdView() {
        return session.getExpressAdView();
    }

    /**
     * Renders the view; the result comes to onRenderSuccess or onRenderFail.
     */
    public void render() {
        session.render();
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        session.setExpressInteractionListener(listener);
    }

    public void destroy() {
        session.destroy();
    }

    /**
     * Every callback receives this public ad as its first argument; render results come as success
     * with the view and its size, or as failure with a code and message.
     */
    public interface ExpressAdInteractionListener {
        void onRenderSuccess(DirichletExpressFeedAd ad, View view, float width, float height);

        void onRenderFail(DirichletExpressFeedAd ad, int code, String message);

        void onAdShow(DirichletExpressFeedAd ad);

        void onAdClick(DirichletExpressFeedAd ad);

        void onAdClose(DirichletExpressFeedAd ad);
    }
}

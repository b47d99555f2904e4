/*
 * Wraps a CSJ template ad. The constructor registers the interaction listener and, when the
 * context is an Activity, the dislike callback. Each callback passes its event to the current sink
 * unless the session has been released. render asks the SDK to draw the ad, and success or failure
 * comes back through the listener. After destroy, the getters return null or an empty map and
 * render does nothing.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;

import java.util.Collections;
import java.util.Map;

/**
 * Adapts a CSJ TTNativeExpressAd to AdapterExpressFeedSession. The SDK renders the view; its show,
 * click, render result and dislike (close) go to the event sink.
 */
public final class TapCSJExpressFeedSession extends TapCSJBiddingSession<TTNativeExpressAd>
        implements AdapterExpressFeedSession {

    public TapCSJExpressFeedSession(TTNativeExpressAd ad, Context context) {
        super(ad);
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                if (!released.get()) {
                    // The released flag is read on each callback, so events the SDK sends after
                    // destroy are dropped.
                    eventSink.onClick(view);
                }
            }

            @Override
            public void onAdShow(View view, int type) {
                if (!released.get()) {
                    eventSink.onShow(view);
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                if (!released.get()) {
                    // The provider passes the message before the code, and the sink takes the code
                    // first.
                    eventSink.onRenderFailure(view, code, msg);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                if (!released.get()) {
                    eventSink.onRenderSuccess(view, width, height);
                }
            }
        });
        // The dislike choice needs an Activity; the loader passes the load context, which is one.
        if (context instanceof Activity) {
            ad.setDislikeCallback((Activity) context, new TTNativeExpressAd.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    // Only choosing a dislike reason maps to close; showing or cancelling the
                    // dialog sends nothing. With a non-Activity context no callback is set, so
                    // close never fires.
                    if (!released.get()) {
                        eventSink.onClose();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    @Override
    public View getExpressAdView() {
        return ad == null ? null : ad.getExpressAdView();
    }

    @Override
    public void render() {
        if (ad != null) {
            ad.render();
        }
    }

    @Override
    public Map<String, Object> getMetadata() {
        // After destroy the core gets an empty map instead of null.
        return ad == null ? Collections.emptyMap() : AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    void destroyAd(TTNativeExpressAd ad) {
        ad.destroy();
    }
}

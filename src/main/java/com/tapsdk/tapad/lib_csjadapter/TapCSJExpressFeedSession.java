package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapts a CSJ TTNativeExpressAd to AdapterExpressFeedSession. The SDK renders the view; its show,
 * click, render result and dislike (close) go to the event sink.
 */
public final class TapCSJExpressFeedSession implements AdapterExpressFeedSession {

    private TTNativeExpressAd ad;
    private AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;
    private final AtomicBoolean released = new AtomicBoolean(false);

    public TapCSJExpressFeedSession(TTNativeExpressAd ad, Context context) {
        this.ad = ad;
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                if (!released.get()) {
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
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return ad == null ? Collections.emptyMap() : AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public boolean isValid() {
        return ad != null;
    }

    @Override
    public long getPrice() {
        return ad == null ? 0L : Utils.getCSJPrice(ad);
    }

    @Override
    public void sendWin(long winPrice, long claimedSecPrice, String competeType) {
        if (ad != null) {
            ad.win((double) winPrice);
        }
    }

    @Override
    public void sendLoss(long winPrice, String lossType, String reason) {
        if (ad != null) {
            ad.loss((double) winPrice, lossType, reason);
        }
    }

    @Override
    public void destroy() {
        if (!released.compareAndSet(false, true)) {
            return;
        }
        TTNativeExpressAd toDestroy = ad;
        ad = null;
        if (toDestroy != null) {
            toDestroy.destroy();
        }
    }
}

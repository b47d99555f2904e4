// Part of the CSJ ad SDK stand-in: a template ad built from the AdSlot. render() lays out a title
// and a close button at the accepted size (dp) and answers on the main thread; a zero width fails
// the render. Attach after render is the show; a tap on the view is a click; the close button
// reports the dislike choice.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

public class ExpressAd implements TTNativeExpressAd {
    final String codeId;
    final int index;
    final float width, height;
    final FrameLayout view;
    ExpressAdInteractionListener listener;
    DislikeInteractionCallback dislike;
    boolean destroyed, rendered;

    ExpressAd(Context context, AdSlot slot, int index) {
        this.codeId = slot.codeId;
        this.index = index;
        this.width = slot.expressWidth;
        this.height = slot.expressHeight > 0 ? slot.expressHeight : slot.expressWidth * 9 / 16;
        this.view = new FrameLayout(context);
    }

    public View getExpressAdView() { return view; }

    public void render() {
        TTAdSdk.MAIN.post(() -> {
            if (destroyed || listener == null) return;
            if (width <= 0) {
                listener.onRenderFail(view, "express view width is 0", 107);
                return;
            }
            float density = view.getResources().getDisplayMetrics().density;
            view.removeAllViews();
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (width * density), (int) (height * density)));
            TextView title = new TextView(view.getContext());
            title.setText("Express " + codeId + " #" + index);
            view.addView(title);
            TextView close = new TextView(view.getContext());
            close.setText("×");
            close.setOnClickListener(x -> TTAdSdk.MAIN.post(() -> {
                if (!destroyed && dislike != null) dislike.onSelected(0, "close", false);
            }));
            view.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            view.setOnClickListener(x -> TTAdSdk.MAIN.post(() -> {
                if (!destroyed && listener != null) listener.onAdClicked(view, 1);
            }));
            rendered = true;
            listener.onRenderSuccess(view, width, height);
            ShownWatcher.onAttach(view, true, () -> {
                if (!destroyed && listener != null) listener.onAdShow(view, 1);
            }, null);
        });
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener l) { listener = l; }

    public void setDislikeCallback(Activity activity, DislikeInteractionCallback callback) { dislike = callback; }

    /**
     * The price is just 80 times the ad's index here, where the CSJ SDK reports the bid price its
     * server returned.
     */
    public Map<String, Object> getMediaExtraInfo() { return Collections.singletonMap("price", 80L * index); }

    /**
     * win and loss do nothing here; in the CSJ SDK they report the bidding outcome.
     */
    public void win(Double auctionPrice) { }

    public void loss(Double auctionPrice, String lossReason, String winBidder) { }

    public void destroy() {
        destroyed = true;
        listener = null;
        dislike = null;
    }
}

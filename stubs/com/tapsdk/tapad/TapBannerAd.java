// Stand-in for the TapAd core SDK's banner: a view built from the request that reports show once
// attached to a window (posted to the main thread), clicks, and close from its close button.
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TapBannerAd {
    private final FrameLayout view;
    private volatile InteractionListener listener;
    private boolean shown;

    TapBannerAd(Context context, AdRequest request) {
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(240, 160, 30));
        TextView title = new TextView(context);
        title.setText("TapAd banner " + request.spaceId);
        view.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView close = new TextView(context);
        close.setText("X");
        close.setPadding(16, 16, 16, 16);
        close.setOnClickListener(v -> {
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            InteractionListener l = listener;
            if (l != null) l.onAdClose();
        });
        view.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.END));
        view.setOnClickListener(v -> { InteractionListener l = listener; if (l != null) l.onAdClick(); });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    InteractionListener l = listener;
                    if (!shown && l != null) { shown = true; l.onAdShow(); }
                });
            }
            @Override public void onViewDetachedFromWindow(View v) {}
        });
    }

    public void setInteractionListener(InteractionListener listener) { this.listener = listener; }

    /** The banner; its close button is its last child. */
    public View getBannerView() { return view; }

    public interface InteractionListener {
        void onAdShow();
        void onAdClick();
        void onAdClose();
    }
}

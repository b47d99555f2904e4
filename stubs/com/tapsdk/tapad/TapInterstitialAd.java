// Stand-in for the TapAd core SDK's interstitial: show lays a full-screen creative over the
// Activity; show is posted to the main thread after the call, clicks and the close button report.
package com.tapsdk.tapad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TapInterstitialAd {
    final AdRequest request;
    private volatile InteractionListener listener;
    private FrameLayout shown;

    TapInterstitialAd(AdRequest request) { this.request = request; }

    public void setInteractionListener(InteractionListener listener) { this.listener = listener; }

    public void show(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout ad = new FrameLayout(activity);
        ad.setBackgroundColor(Color.rgb(30, 90, 200));
        TextView title = new TextView(activity);
        title.setText("TapAd interstitial " + request.spaceId);
        title.setTextColor(Color.WHITE);
        ad.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        ad.setOnClickListener(v -> { InteractionListener l = listener; if (l != null) l.onAdClick(); });
        TextView close = new TextView(activity);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setPadding(32, 32, 32, 32);
        close.setOnClickListener(v -> close());
        ad.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        content.addView(ad, new ViewGroup.LayoutParams(-1, -1));
        shown = ad;
        new Handler(Looper.getMainLooper()).post(() -> { InteractionListener l = listener; if (l != null) l.onAdShow(); });
    }

    /** The creative on screen (its close button is its last child), null when not shown. */
    public FrameLayout getShownView() { return shown; }

    private void close() {
        if (shown == null) return;
        ((ViewGroup) shown.getParent()).removeView(shown);
        shown = null;
        InteractionListener l = listener;
        if (l != null) l.onAdClose();
    }

    public void destroy() {
        if (shown != null && shown.getParent() != null) ((ViewGroup) shown.getParent()).removeView(shown);
        shown = null;
    }

    public interface InteractionListener {
        void onAdShow();
        void onAdClick();
        void onAdClose();
    }
}

/*
 * Draws an interstitial as an overlay on the Activity's content view. show builds a Session and
 * attaches it at once. The Session then reports onShow on the main thread and onValidShow one
 * second later. The closed flag stops every later callback once the close button or release has
 * run. Only the close button produces onClose; release ends the Session quietly.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The interstitial drawn without Core: a fixed shell over the Activity that dims the screen and
 * offers a close button. It carries no creative.
 */
public final class AndroidInterstitialFallback {
    private AndroidInterstitialFallback() {
    }

    /** Throws a RuntimeException when the Activity has no content view to attach to. */
    public static Session show(Activity activity, Listener listener) {
        // This adds views, so show must be called on the main thread.
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            throw new IllegalStateException("Activity has no content view");
        }
        Session session = new Session(activity, content, listener);
        session.attach();
        return session;
    }

    public interface Listener {
        void onShow();

        void onClose();

        void onValidShow();
    }

    /**
     * Holds the overlay and the main-thread handler; every timed callback checks closed, so
     * nothing fires after the overlay is gone.
     */
    public static final class Session {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ViewGroup content;
        private final FrameLayout shell;
        private final Listener listener;
        private boolean closed;

        private Session(Activity activity, ViewGroup content, Listener listener) {
            this.content = content;
            this.listener = listener;
            shell = new FrameLayout(activity);
            // The colour is translucent black, so the Activity stays faintly visible underneath.
            shell.setBackgroundColor(0xCC000000);
            // Clickable, so taps on the dimmed area are consumed rather than reaching the
            // Activity's views below.
            shell.setClickable(true);
            TextView close = new TextView(activity);
            close.setText("✕");
            close.setTextColor(Color.WHITE);
            close.setTextSize(22f);
            close.setPadding(32, 32, 32, 32);
            close.setContentDescription("close");
            close.setOnClickListener(v -> close());
            shell.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        private void attach() {
            content.addView(shell, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // onShow is posted rather than called directly, so it arrives after show has returned
            // the Session; a release in between suppresses it.
            main.post(() -> {
                if (!closed) {
                    listener.onShow();
                    // onValidShow follows onShow by 1000 ms, and only if the overlay is still open
                    // then.
                    main.postDelayed(() -> {
                        if (!closed) {
                            listener.onValidShow();
                        }
                    }, 1000L);
                }
            });
        }

        /**
         * Repeated taps are ignored; release runs before onClose, so the listener sees the overlay
         * already removed.
         */
        private void close() {
            if (closed) {
                return;
            }
            release();
            listener.onClose();
        }

        /**
         * Safe to call repeatedly; it cancels the pending show and valid-show posts and reports
         * nothing to the listener.
         */
        public void release() {
            closed = true;
            main.removeCallbacksAndMessages(null);
            content.removeView(shell);
        }
    }
}

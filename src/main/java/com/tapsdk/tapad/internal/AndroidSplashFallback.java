/*
 * Draws a splash in a caller-supplied FrameLayout: a full-size image plus a top-end label that
 * counts down and acts as the skip button. show adds the views, starts loading the image on a
 * worker thread and posts onShow. A tick then runs every second on the main thread until the
 * countdown ends or the user skips. finish reports onFinished exactly once but leaves the views in
 * place; release removes them and cancels pending ticks without any callback.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * The splash drawn without Core: the creative's image filling the root, with a countdown that
 * doubles as the skip button. It ends by skip or when the countdown runs out.
 */
public final class AndroidSplashFallback {
    /**
     * Total display time, counted down in 1000 ms steps by tick.
     */
    static final long COUNTDOWN_MS = 5000L;
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private AndroidSplashFallback() {
    }

    public static Session show(FrameLayout root, String imageUrl, Listener listener) {
        Session session = new Session(root, listener);
        session.start(imageUrl);
        return session;
    }

    public interface Listener {
        void onShow(long countdownMs);

        /** skipped: the user skipped; otherwise the countdown ran out. */
        void onFinished(boolean skipped);

        void onValidShow();
    }

    public static final class Session {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final FrameLayout root;
        private final Listener listener;
        private final ImageView image;
        private final TextView skip;
        /**
         * Starts at 5000 and drives both the label and the end of the countdown.
         */
        private long remainingMs = COUNTDOWN_MS;
        private boolean finished;

        private Session(FrameLayout root, Listener listener) {
            this.root = root;
            this.listener = listener;
            Context context = root.getContext();
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.BLACK);
            skip = new TextView(context);
            skip.setTextColor(Color.WHITE);
            skip.setBackgroundColor(0x88000000);
            skip.setPadding(24, 8, 24, 8);
            skip.setOnClickListener(v -> finish(true));
        }

        private void start(String imageUrl) {
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            skipParams.setMargins(0, 48, 48, 0);
            root.addView(skip, skipParams);
            // The first label reads "跳过 5".
            updateSkip();
            loadImage(imageUrl);
            // Posted so onShow reaches the listener after show has returned; the first tick
            // follows one second later.
            main.post(() -> {
                if (!finished) {
                    listener.onShow(COUNTDOWN_MS);
                    main.postDelayed(this::tick, 1000L);
                }
            });
        }

        private void tick() {
            if (finished) {
                return;
            }
            // True only at the first tick, before the first decrement, so onValidShow fires once,
            // after about a second of display.
            if (remainingMs == COUNTDOWN_MS) {
                listener.onValidShow();
            }
            // Trace: ticks at about 1, 2, 3, 4 and 5 seconds leave 4000, 3000, 2000, 1000 and 0;
            // the fifth tick ends the countdown with finish(false), so the label shows 5 to 1.
            remainingMs -= 1000L;
            if (remainingMs <= 0) {
                finish(false);
                return;
            }
            updateSkip();
            main.postDelayed(this::tick, 1000L);
        }

        private void updateSkip() {
            // Integer division, so 4000 ms shows as 4.
            skip.setText("跳过 " + remainingMs / 1000);
        }

        /**
         * Skip and timeout both arrive here, and the first one wins; the views stay until release
         * is called.
         */
        private void finish(boolean skipped) {
            if (finished) {
                return;
            }
            finished = true;
            main.removeCallbacksAndMessages(null);
            listener.onFinished(skipped);
        }

        /** The image loads off the main thread; without one the root stays black. */
        private void loadImage(String url) {
            if (url == null || url.isEmpty()) {
                return;
            }
            Context context = root.getContext().getApplicationContext();
            new Thread(() -> {
                // Any failure, such as a missing asset, a network error or an invalid URL, lands
                // in the empty catch and leaves the black background.
                try (InputStream in = url.startsWith(ASSET_PREFIX)
                        ? context.getAssets().open(url.substring(ASSET_PREFIX.length()))
                        : new URL(url).openStream()) {
                    // decodeStream returns null for data it cannot decode, and then nothing is
                    // posted.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        // The bitmap is set on the main thread, and skipped once the session is
                        // finished or released.
                        main.post(() -> {
                            if (!finished) {
                                image.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }, "dirichlet_splash_image").start();
        }

        /**
         * Also sets finished, so a bitmap that arrives later is not drawn and no tick runs;
         * onFinished is not called.
         */
        public void release() {
            finished = true;
            main.removeCallbacksAndMessages(null);
            root.removeView(image);
            root.removeView(skip);
        }
    }
}

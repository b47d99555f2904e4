/*
 * Overlays a pill-shaped TextView in the top end corner of an Activity's content view, one per
 * session id, and reports the host events Core's exit guard needs. Every public method only posts
 * to the main thread, and the capsule map is touched only inside those tasks, so it needs no lock
 * and calls apply in the order made. start attaches a capsule, render sets its text, close or stop
 * removes it, and only close reports a close result.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the reward exit-guard capsule over an Activity of this process: a pill with Core's text
 * and countdown. It reports attach, resume, pause, click and the close result to its owner.
 */
public final class RewardCapsuleHost {
    private static final RewardCapsuleHost INSTANCE = new RewardCapsuleHost();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Session id to live capsule; an entry exists from attach until close or stop.
     */
    private final Map<String, Capsule> capsules = new HashMap<>();

    private RewardCapsuleHost() {
    }

    public static RewardCapsuleHost getInstance() {
        return INSTANCE;
    }

    public void start(Context context, String sessionId, Activity activity, Callback callback) {
        main.post(() -> {
            // Checked when the task runs: a finishing activity or a session that already has a
            // capsule makes the call do nothing, so a repeated start keeps the first capsule and
            // its callback.
            if (activity == null || activity.isFinishing() || capsules.containsKey(sessionId)) {
                return;
            }
            Capsule capsule = new Capsule(activity, callback);
            capsules.put(sessionId, capsule);
            capsule.attach();
        });
    }

    public void render(Context context, String sessionId, JSONObject payload) {
        main.post(() -> {
            Capsule capsule = capsules.get(sessionId);
            if (capsule != null && payload != null) {
                String text = payload.optString("text", "");
                long countdown = payload.optLong("countdown_ms", -1);
                // A non-negative countdown_ms is appended in whole seconds rounded up, so 1500 ms
                // shows 2s, 1 ms shows 1s and 0 shows 0s; without the field only the text is
                // shown.
                capsule.view.setText(countdown >= 0 ? text + " " + (countdown + 999) / 1000 + "s" : text);
            }
        });
    }

    /** Core closes the guard: the capsule goes away and the close is accepted. */
    public void close(Context context, String sessionId) {
        main.post(() -> {
            // Removing first means a second close, or a later stop, for the same session does
            // nothing, so onCloseResult is reported once.
            Capsule capsule = capsules.remove(sessionId);
            if (capsule != null) {
                capsule.detach();
                capsule.callback.onCloseResult(capsule.event, true, "closed");
            }
        });
    }

    public void stop(Context context, String sessionId) {
        main.post(() -> {
            // Same removal as close, but no close result reaches the callback.
            Capsule capsule = capsules.remove(sessionId);
            if (capsule != null) {
                capsule.detach();
            }
        });
    }

    public interface Callback {
        void onHostAttached(HostEvent event);

        void onHostResumed(HostEvent event);

        void onHostPaused(HostEvent event);

        void onHostClick(HostEvent event);

        void onCloseResult(HostEvent event, boolean accepted, String reason);
    }

    /**
     * Identifies where the capsule runs: the process id and name plus the Activity's class name.
     */
    public static final class HostEvent {
        public final int processId;
        public final String processName;
        public final String activityName;

        public HostEvent(int processId, String processName, String activityName) {
            this.processId = processId;
            this.processName = processName;
            this.activityName = activityName;
        }
    }

    private static final class Capsule implements Application.ActivityLifecycleCallbacks {
        final Activity activity;
        final Callback callback;
        final TextView view;
        final HostEvent event;

        Capsule(Activity activity, Callback callback) {
            this.activity = activity;
            this.callback = callback;
            // Built once per capsule, so every callback from it carries the same event object.
            this.event = new HostEvent(android.os.Process.myPid(), Application.getProcessName(),
                    activity.getClass().getName());
            view = new TextView(activity);
            view.setTextColor(Color.WHITE);
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(0xAA000000);
            // Radius and padding are given in raw pixels.
            pill.setCornerRadius(64f);
            view.setBackground(pill);
            view.setPadding(32, 12, 32, 12);
            view.setOnClickListener(v -> callback.onHostClick(event));
        }

        void attach() {
            ViewGroup content = activity.findViewById(android.R.id.content);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            params.setMargins(0, 48, 48, 0);
            content.addView(view, params);
            // The Application delivers every Activity's lifecycle events, and the overrides below
            // filter them to this capsule's Activity.
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            callback.onHostAttached(event);
        }

        void detach() {
            // Unregistering ends the resume and pause reports; the view is then removed from its
            // parent, which does nothing if it has none.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        @Override
        public void onActivityResumed(Activity a) {
            // Only this capsule's own Activity is reported, compared by identity.
            if (a == activity) {
                callback.onHostResumed(event);
            }
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity) {
                callback.onHostPaused(event);
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle b) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
}

package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider-owned Splash surface contract.
 */
public interface ProviderSplashSession {

    /** Creates the root view that hosts the Splash surface. */
    FrameLayout createSplashRoot(Context context);

    /** Returns the normalized Splash creative passed to Core. */
    byte[] normalizedSplashCreative();

    /**
     * Binds the Splash surface; by default forwards all interaction views as one flat list.
     */
    default void bindSplash(Activity activity,
                            FrameLayout root,
                            View clickView,
                            ProviderInteractionViews interactionViews,
                            ProviderAttributionSlots attributionSlots,
                            ProviderEventSink eventSink) {
        // A null interactionViews is passed on as a null list.
        bindSplash(activity, root, clickView,
                interactionViews == null ? null : interactionViews.allViews(),
                attributionSlots, eventSink);
    }

    /** Binds the Splash surface with one flat list of interaction views. */
    void bindSplash(Activity activity,
                    FrameLayout root,
                    View clickView,
                    List<View> clickViews,
                    ProviderAttributionSlots attributionSlots,
                    ProviderEventSink eventSink);

    /** Replaces the registered Splash interaction views; returns whether they were applied. */
    default boolean updateSplashInteractionViews(
            List<View> clickViews,
            List<View> creativeViews,
            List<View> directDownloadViews) {
        // Returning false tells the caller the new views were not applied.
        return false;
    }

    /** Performs a provider motion action for the given trigger. */
    boolean performSplashMotionAction(View sourceView,
                                      int motionTrigger,
                                      List<View> clickViews);

    /** Mutes or unmutes the provider Splash video. */
    default void setSplashVideoMuted(boolean muted) {}

    /** Releases provider-owned resources. */
    void releaseSplashProvider();

    /** Splash lifecycle callbacks to the host. */
    interface HostEvents extends AdapterAdEventSink {
        void onPresentationStarted(Activity activity);

        /**
         * durationMs is the countdown from Core's render success or from the fallback; 0 when Core
         * sent none.
         */
        void onSplashBound(View root, long durationMs);

        void onSplashSkipped();

        void onSplashTimeOver();
    }

    /** Splash load facts sent to Core with the creative. */
    final class LoadFacts {
        private final String requestId;
        private final String trackId;
        private final List<String> decisionTags;

        public LoadFacts(String requestId, String trackId, List<String> decisionTags) {
            this.requestId = safe(requestId);
            this.trackId = safe(trackId);
            this.decisionTags = snapshotTags(decisionTags);
        }

        /**
         * Keeps the first three non-empty tags, skipping null and empty ones. For example, ["a",
         * null, "", "b", "c", "d"] becomes ["a", "b", "c"]. A null or empty input gives the shared
         * empty list.
         */
        private static List<String> snapshotTags(List<String> tags) {
            if (tags == null || tags.isEmpty()) {
                return Collections.emptyList();
            }
            ArrayList<String> safe = new ArrayList<>(3);
            for (String tag : tags) {
                String value = safe(tag);
                if (!value.isEmpty()) {
                    safe.add(value);
                    if (safe.size() == 3) {
                        break;
                    }
                }
            }
            return Collections.unmodifiableList(safe);
        }

        /**
         * wall_time_ms is read on each call, not when the facts are built. native_self_render is
         * always true.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("request_id", requestId)
                    .put("track_id", trackId)
                    .put("wall_time_ms", System.currentTimeMillis())
                    .put("native_self_render", true)
                    .put("decision_tags", new JSONArray(decisionTags));
        }

        private static String safe(String value) {
            return value == null ? "" : value;
        }
    }
}

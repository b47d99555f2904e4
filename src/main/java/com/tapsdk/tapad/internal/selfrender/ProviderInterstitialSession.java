/*
 * Defines what a provider's interstitial session supplies. It creates a root for the activity and
 * binds the presentation with its interaction views, attribution slots and an event sink. It then
 * handles view updates and mute, and provides the creative bytes and load facts handed to Core,
 * before a final release. LoadFacts is the one concrete type here and builds the load facts JSON.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Provider-owned interstitial surface contract, the fullscreen twin of ProviderSplashSession. */
public interface ProviderInterstitialSession {
    FrameLayout createInterstitialRoot(Activity activity);

    void bindInterstitial(Activity activity, FrameLayout activityRoot, ViewGroup presentationRoot,
                          ProviderInteractionViews interactionViews, ProviderAttributionSlots attributionSlots,
                          ProviderEventSink eventSink);

    /**
     * Flat-list overload of the bind; the other takes the views split by role.
     */
    void bindInterstitial(Activity activity, FrameLayout activityRoot, ViewGroup presentationRoot,
                          List<View> interactionViews, ProviderAttributionSlots attributionSlots,
                          ProviderEventSink eventSink);

    boolean updateInterstitialCreativeViews(List<View> creativeViews);

    boolean updateInterstitialInteractionViews(List<View> clickViews, List<View> creativeViews,
                                               List<View> directDownloadViews);

    void setInterstitialVideoMuted(boolean muted);

    byte[] normalizedInterstitialCreative();

    LoadFacts interstitialLoadFacts();

    void releaseInterstitialProvider();

    /**
     * Adds the presentation start, with its activity, to the adapter events the host already
     * receives.
     */
    interface HostEvents extends AdapterAdEventSink {
        void onPresentationStarted(Activity activity);
    }

    /** Interstitial load facts sent to Core with the creative. */
    final class LoadFacts {
        private final String requestId;
        private final String trackId;

        public LoadFacts(String requestId, String trackId) {
            // Null ids become "", so toJson always writes both keys as strings.
            this.requestId = requestId == null ? "" : requestId;
            this.trackId = trackId == null ? "" : trackId;
        }

        public String requestId() {
            return requestId;
        }

        public String trackId() {
            return trackId;
        }

        public JSONObject toJson() throws JSONException {
            // wall_time_ms is read on each call, so two calls on one LoadFacts give different
            // times; native_self_render is always true.
            return new JSONObject().put("request_id", requestId).put("track_id", trackId)
                    .put("wall_time_ms", System.currentTimeMillis()).put("native_self_render", true);
        }
    }
}

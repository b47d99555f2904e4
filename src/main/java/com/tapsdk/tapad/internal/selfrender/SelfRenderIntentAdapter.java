/*
 * Carries out, or only records, interaction intents from the core against the views under a bound
 * root, and pairs each later provider click with the intent that caused it. A motion or click
 * request stores its interaction id in pendingInteractionId, and the next onProviderClickObserved
 * hands that id back and clears it, so only one click claims it. Video pause and resume search the
 * bound root for the first VideoView on every call. Call bind before the requests. After release
 * every request is ignored until the next bind.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Turns Core's interaction intents (click, motion, video pause/resume) into actions on the bound
 * provider views, and tells which provider click answered which intent.
 */
final class SelfRenderIntentAdapter {
    private final boolean observeOnly;
    /**
     * Held weakly so the adapter never keeps a detached view tree alive; it starts empty, so video
     * requests before bind find no video.
     */
    private WeakReference<ViewGroup> root = new WeakReference<>(null);
    /**
     * Id of the last intent that no click has claimed yet; 0 means none.
     */
    private int pendingInteractionId;
    private boolean released;

    /** observeOnly: intents are recorded for correlation but not carried out. */
    SelfRenderIntentAdapter(ProviderEventSink owner, boolean observeOnly) {
        this.observeOnly = observeOnly;
    }

    void bind(Activity activity, ViewGroup root) {
        this.root = new WeakReference<>(root);
        released = false;
    }

    void release() {
        released = true;
        pendingInteractionId = 0;
        root = new WeakReference<>(null);
    }

    /** The id of the intent this click answers, or 0 for a click the user made on their own. */
    int onProviderClickObserved(int clickId) {
        // Read and clear: a second click with no new intent gets 0. Example: a motion request with
        // id 7, then two observed clicks, gives 7 and then 0.
        int interactionId = pendingInteractionId;
        pendingInteractionId = 0;
        return interactionId;
    }

    void onProviderMotionRequest(int interactionId, Runnable action) {
        onProviderMotionRequest(interactionId, 0, action);
    }

    void onProviderMotionRequest(int interactionId, int sourceType, Runnable action) {
        if (released || action == null) {
            return;
        }
        // Recorded before the action runs, so a click the action triggers synchronously already
        // finds the id.
        pendingInteractionId = interactionId;
        if (!observeOnly) {
            action.run();
        }
    }

    /** Clicks the primary view, else the first of the others that takes it. */
    void onProviderClickRequest(int interactionId, int sourceType, View primary, List<View> views) {
        if (released) {
            return;
        }
        pendingInteractionId = interactionId;
        if (observeOnly) {
            return;
        }
        // performClick returns true only when a click listener handled it, so a view with no
        // listener falls through to the next candidate.
        if (primary != null && primary.performClick()) {
            return;
        }
        if (views != null) {
            for (View view : views) {
                // The primary is skipped here so it is not clicked twice.
                if (view != null && view != primary && view.performClick()) {
                    return;
                }
            }
        }
        // No view took the click, so no provider click will answer this intent; clearing stops a
        // later user click from being credited to it.
        pendingInteractionId = 0;
    }

    void onProviderVideoPauseRequest(boolean allowFocusProbe) {
        VideoView video = findVideo(root.get());
        // Pauses only a playing video and resumes only a stopped one, so a repeated request does
        // nothing.
        if (!released && video != null && video.isPlaying()) {
            video.pause();
        }
    }

    void onProviderVideoResumeRequest() {
        VideoView video = findVideo(root.get());
        if (!released && video != null && !video.isPlaying()) {
            video.start();
        }
    }

    private static VideoView findVideo(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoView found = findVideo(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

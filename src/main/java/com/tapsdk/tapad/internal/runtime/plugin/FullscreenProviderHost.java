/*
 * Lists what the host supplies while Core lays out a fullscreen provider surface. That covers the
 * root layout, binding the surface with its action, click views and attribution slots, later
 * updates of those views, and reports when Core is unavailable or binding fails.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/** What Core asks of the host while it lays out a fullscreen provider surface. */
public interface FullscreenProviderHost {
    FrameLayout createFullscreenRoot(Activity activity);

    /**
     * Takes the click views as one flat list; the other overload takes them split by role.
     */
    void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup surface, View actionView,
                               List<View> auxiliaryClickViews, ProviderAttributionSlots slots);

    void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup surface, View actionView,
                               ProviderInteractionViews interactionViews, ProviderAttributionSlots slots);

    void onFullscreenCoreUnavailable();

    void onFullscreenSurfaceBindFailed(String reason);

    boolean updateFullscreenActionViews(List<View> actionViews);

    boolean updateFullscreenInteractionViews(ProviderInteractionViews interactionViews);

    String providerSurfaceFormat();
}

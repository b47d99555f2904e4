/*
 * Lists what the host supplies while Core lays out an inline splash surface: a root, binding the
 * surface with its click views and attribution slots, view updates, and failure reports.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/** What Core asks of the host while it lays out an inline splash surface. */
public interface SplashProviderHost {
    FrameLayout createSplashRoot(Context context);

    void bindSplashSurface(Context context, FrameLayout container, View clickView,
                           ProviderInteractionViews interactionViews, ProviderAttributionSlots slots);

    /**
     * This overload takes the click views as a flat list instead of ProviderInteractionViews.
     */
    void bindSplashSurface(Context context, FrameLayout container, View clickView, List<View> clickViews,
                           ProviderAttributionSlots slots);

    boolean updateSplashInteractionViews(ProviderInteractionViews interactionViews);

    void onSplashCoreUnavailable();

    void onSplashSurfaceBindFailed(String reason);
}

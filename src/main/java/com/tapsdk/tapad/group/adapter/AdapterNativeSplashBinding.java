/*
 * Holds a self-rendered splash's container and its click and creative views as null-free,
 * read-only copies, and removes their click wiring on release. It shares its list copying and
 * click clearing with the fullscreen binding.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;

import java.util.List;

/** The splash surface a native splash binds to, with where the network's logo goes. */
public final class AdapterNativeSplashBinding {
    private final DirichletAdNativeContainer container;
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private boolean released;

    private AdapterNativeSplashBinding(DirichletAdNativeContainer container, List<View> clickViews,
                                       List<View> creativeViews) {
        this.container = container;
        // Copied through the fullscreen binding's helper, so null entries are dropped and a null
        // list becomes an empty one.
        this.clickViews = AdapterNativeFullscreenBinding.copy(clickViews);
        this.creativeViews = AdapterNativeFullscreenBinding.copy(creativeViews);
    }

    public static AdapterNativeSplashBinding withDynamicAttributionSlots(
            DirichletAdNativeContainer container, List<View> clickViews, List<View> creativeViews,
            FrameLayout.LayoutParams logoLayoutParams, ProviderAttributionSlots attributionSlots) {
        return new AdapterNativeSplashBinding(container, clickViews, creativeViews);
    }

    public DirichletAdNativeContainer getContainer() {
        return container;
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    /**
     * The flag lets the clearing run once; a second call returns at once. Only the click and
     * creative views are cleared, and the container is left as it is.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        AdapterNativeFullscreenBinding.clearClicks(clickViews);
        AdapterNativeFullscreenBinding.clearClicks(creativeViews);
    }
}

/*
 * Bundles the host views an adapter needs to bind a self-rendered feed ad, and can splice a
 * provider's own container into the host container. An adapter reads the lists, logo params and
 * window flags through the getters; if its network needs its own touch-capturing view, it then
 * calls installProviderContainer once with that view.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's views for one native feed bind: the container, the click and creative views, the logo
 * placement and the download-window mode.
 */
public final class AdapterNativeFeedBinding {
    private final DirichletAdNativeContainer container;
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final FrameLayout.LayoutParams logoLayoutParams;
    private final boolean doubleWindow;
    private final boolean selfDoubleWindow;

    public AdapterNativeFeedBinding(DirichletAdNativeContainer container, List<View> clickViews, List<View> creativeViews,
                                    FrameLayout.LayoutParams logoLayoutParams, boolean doubleWindow, boolean selfDoubleWindow) {
        this.container = container;
        // A null list becomes an empty list, so adapters can loop without null checks; a non-null
        // list is kept as the same object, so later edits by the host show through.
        this.clickViews = clickViews == null ? Collections.emptyList() : clickViews;
        this.creativeViews = creativeViews == null ? Collections.emptyList() : creativeViews;
        this.logoLayoutParams = logoLayoutParams;
        this.doubleWindow = doubleWindow;
        this.selfDoubleWindow = selfDoubleWindow;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    public FrameLayout.LayoutParams getLogoLayoutParams() {
        return logoLayoutParams;
    }

    public boolean isDoubleWindow() {
        return doubleWindow;
    }

    public boolean isSelfDoubleWindow() {
        return selfDoubleWindow;
    }

    /**
     * Moves the host container's children into the provider's container, which then fills the
     * host container, so the provider sees every touch on the ad.
     */
    public void installProviderContainer(ViewGroup providerContainer) {
        // Children are snapshotted first because removing views while indexing into the container
        // would shift the rest down and skip some; with children A, B, C, only A and C would move.
        List<View> children = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            children.add(container.getChildAt(i));
        }
        for (View child : children) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            container.removeView(child);
            // Each child keeps its own layout params and its order, so the host's layout is
            // rebuilt inside the provider container.
            providerContainer.addView(child, params);
        }
        // Added last, the provider container is the host's only child and fills it. It must not
        // already have a parent, since Android rejects adding such a view, and a second call would
        // nest the first provider container inside the new one.
        container.addView(providerContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}

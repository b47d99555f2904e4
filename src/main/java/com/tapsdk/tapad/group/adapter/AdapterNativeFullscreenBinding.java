/*
 * Holds the click, creative and direct-download views of a fullscreen native interstitial as
 * null-free, read-only copies, and undoes their click wiring on release. The splash binding reuses
 * the copy and clearClicks helpers, so a change to either helper affects both bindings.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The laid-out fullscreen surface a native interstitial binds to; release undoes the click wiring. */
public final class AdapterNativeFullscreenBinding {
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final List<View> directDownloadViews;
    private boolean released;

    /**
     * Each list is copied, so later changes to the caller's lists do not alter which views release
     * clears.
     */
    private AdapterNativeFullscreenBinding(List<View> clickViews, List<View> creativeViews, List<View> directDownloadViews) {
        this.clickViews = copy(clickViews);
        this.creativeViews = copy(creativeViews);
        this.directDownloadViews = copy(directDownloadViews);
    }

    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(
            FrameLayout activityRoot, ViewGroup presentationRoot, List<View> clickViews, List<View> creativeViews,
            List<View> directDownloadViews, ProviderAttributionSlots attributionSlots) {
        return new AdapterNativeFullscreenBinding(clickViews, creativeViews, directDownloadViews);
    }

    /** One flat list: every view is both clickable and creative. */
    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(
            FrameLayout activityRoot, ViewGroup presentationRoot, List<View> interactionViews,
            ProviderAttributionSlots attributionSlots) {
        // The same list serves as both clicks and creatives, so release clears those views twice,
        // which does no harm; there are no direct-download views.
        return new AdapterNativeFullscreenBinding(interactionViews, interactionViews, null);
    }

    /**
     * Drops nulls and freezes the result; for example, [a, null, b] gives an unmodifiable [a, b],
     * and a null input gives an empty list.
     */
    static List<View> copy(List<View> views) {
        if (views == null) {
            return Collections.emptyList();
        }
        List<View> copy = new ArrayList<>();
        for (View view : views) {
            if (view != null) {
                copy.add(view);
            }
        }
        return Collections.unmodifiableList(copy);
    }

    static void clearClicks(List<View> views) {
        for (View view : views) {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }

    /**
     * The flag makes every call after the first return at once. The first call removes each held
     * view's click listener and makes it non-clickable.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        clearClicks(clickViews);
        clearClicks(creativeViews);
        clearClicks(directDownloadViews);
    }
}

/*
 * Groups a surface's click, creative and direct-download views as given, any list possibly null,
 * and merges them into one ordered list that ProviderClickCallbacks indexes.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A surface's click, creative and direct-download views; each list may be null. */
public final class ProviderInteractionViews {
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final List<View> directDownloadViews;

    public ProviderInteractionViews(List<View> clickViews, List<View> creativeViews, List<View> directDownloadViews) {
        this.clickViews = clickViews;
        this.creativeViews = creativeViews;
        this.directDownloadViews = directDownloadViews;
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    public List<View> getDirectDownloadViews() {
        return directDownloadViews;
    }

    /** Every view of the three lists once, in order, without nulls. */
    public List<View> allViews() {
        // Duplicates keep the position of their first list, which fixes the index a click resolves
        // to; clicks [A, B], creatives [B, C] and no download views give [A, B, C].
        List<View> all = new ArrayList<>();
        addAll(all, clickViews);
        addAll(all, creativeViews);
        addAll(all, directDownloadViews);
        return Collections.unmodifiableList(all);
    }

    private static void addAll(List<View> all, List<View> views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            // Null entries are skipped inside a list as well as null lists.
            if (view != null && !all.contains(view)) {
                all.add(view);
            }
        }
    }
}

/*
 * Turns a clicked view into a click area id by walking from the view up through its parents until
 * one of the surface's interaction views is met.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.view.View;
import android.view.ViewParent;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/** Maps a clicked view to its click area id (first + its place among the interaction views). */
final class ProviderClickCallbacks {
    private ProviderClickCallbacks() {
    }

    /** 0 when the view is none of the interaction views nor inside one, or past last. */
    static int resolve(View view, ProviderInteractionViews views, int first, int last) {
        if (view == null || views == null) {
            return 0;
        }
        List<View> all = views.allViews();
        for (View current = view; current != null; ) {
            int index = all.indexOf(current);
            if (index >= 0) {
                // The id is first plus the view's index in allViews, so with first 100 and last
                // 102 the third view gives 102 and a fourth gives 0; 0 also means no match.
                return first + index <= last ? first + index : 0;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return 0;
    }
}

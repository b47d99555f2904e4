/*
 * Turns a shake into a click by trying the target view first and then each clickable view in
 * order, stopping at the first that is shown and handles the click.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.view.View;

import java.util.List;

/** Carries out a motion (shake) interaction as a click on the ad's target view. */
public final class ProviderMotionAction {
    private ProviderMotionAction() {
    }

    /** Clicks target, else the first clickable view; false when trigger is not positive or none clicks. */
    public static boolean performShake(int trigger, View target, List<View> clickableViews) {
        if (trigger <= 0) {
            return false;
        }
        if (target != null && target.isShown() && target.performClick()) {
            return true;
        }
        if (clickableViews != null) {
            for (View view : clickableViews) {
                // The target is skipped here since it already failed above; null entries and
                // hidden views are passed over.
                if (view != null && view != target && view.isShown() && view.performClick()) {
                    return true;
                }
            }
        }
        return false;
    }
}

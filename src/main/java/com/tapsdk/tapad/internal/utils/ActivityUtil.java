/*
 * Tells whether an Activity is null, finishing or destroyed, so callers can skip work for a screen
 * that is gone.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;

public final class ActivityUtil {
    private ActivityUtil() {
    }

    public static boolean isActivityNotAlive(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}

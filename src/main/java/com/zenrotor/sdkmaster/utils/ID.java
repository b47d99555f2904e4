/*
 * Hands out view ids from the platform's generator, so code-built views get ids that do not clash
 * with resource ids.
 */
package com.zenrotor.sdkmaster.utils;

import android.view.View;

/** Ids for views built in code. */
public class ID {
    public static int next() {
        return View.generateViewId();
    }
}

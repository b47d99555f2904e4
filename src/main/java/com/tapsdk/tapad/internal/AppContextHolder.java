/*
 * Keeps the application context in a volatile static, so every thread sees the latest init;
 * init(null) clears it.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

/** The application context the SDK was started with; null until init. */
public final class AppContextHolder {
    public static volatile Context appContext;

    private AppContextHolder() {
    }

    public static void init(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }
}

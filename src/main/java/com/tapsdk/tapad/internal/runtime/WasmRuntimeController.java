/*
 * A singleton that checks the runtime before a presenter uses it. Both public entry points take
 * the same path: attach the context to DirichletRuntime, then return whether it reports ready.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

/** Brings up the runtime Core runs in before a presenter uses it. */
public final class WasmRuntimeController {
    private static final WasmRuntimeController INSTANCE = new WasmRuntimeController();

    private WasmRuntimeController() {
    }

    public static WasmRuntimeController getInstance() {
        return INSTANCE;
    }

    /** For the reward exit guard and fullscreen presenters; false when there is no runtime. */
    public boolean ensureRewardCoreInitialized(Context context) {
        return ensureInitialized(context);
    }

    /** For the inline (splash) presenter. */
    public boolean ensureAdCoreInitialized(Context context) {
        return ensureInitialized(context);
    }

    private boolean ensureInitialized(Context context) {
        if (context == null) {
            return false;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // attach runs on every call before isReady is read, so the answer reflects the runtime
        // after this context is attached.
        runtime.attach(context);
        return runtime.isReady();
    }
}

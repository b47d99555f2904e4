/*
 * Asks the shared runtime for the module core/module.wasm of the bundle named core, and relays the
 * outcome unchanged through its own Callback interface.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/** Loads the signed Core bundle the presenters run on. */
public final class WasmCoreModuleLoader {
    private WasmCoreModuleLoader() {
    }

    /**
     * With DirichletRuntime as shown this always ends in onError: on the runtime thread when the
     * task was queued, or on the calling thread when the runtime was not ready.
     */
    public static void load(DirichletRuntime runtime, Callback callback) {
        runtime.loadModuleFromBundle("core", "core/module.wasm", "core", new DirichletRuntime.ModuleLoadCallback() {
            @Override
            public void onSuccess(WasmModule module) {
                callback.onLoaded(module);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    public interface Callback {
        void onLoaded(WasmModule module);

        void onError(Exception e);
    }
}

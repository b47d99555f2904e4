/*
 * Calls named exports of a loaded Core module, either blocking on the calling thread for an int
 * result or asynchronously through IntCallback.
 */
package com.tapsdk.tapad.internal.runtime;

/** A loaded Core module: named exports called with an instance id and its arguments. */
public interface WasmModule {
    boolean hasFunction(String name);

    /** Runs the export on the calling thread and returns its int result. */
    int callIntSync(String function, Object... args);

    /** Runs the export asynchronously; the callback gets its int result. */
    void callInt(String function, IntCallback callback, Object... args);

    interface IntCallback {
        void onResult(int value);
    }
}

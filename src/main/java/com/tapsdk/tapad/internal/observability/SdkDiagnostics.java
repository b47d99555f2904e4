/*
 * A volatile global switch gates every diagnostic log: emit, and MediationTelemetryHost through
 * isEnabled, write to the debug log only while it is on. setEnabled takes effect for later calls
 * on any thread.
 */
package com.tapsdk.tapad.internal.observability;

import android.util.Log;

/** Debug-only log of the registry's and the loads' state changes. */
public final class SdkDiagnostics {
    /**
     * Package-private, so MediationTelemetryHost logs under the same tag.
     */
    static final String TAG = "DirichletSdk";
    private static volatile boolean enabled;

    /**
     * Logged by their constant names as written.
     */
    public enum Event {
        ADAPTER_VERSION_MISMATCH, ADAPTER_INIT_QUEUED, ADAPTER_INIT_START, ADAPTER_INIT_SUCCESS,
        ADAPTER_INIT_FAILURE, ADAPTER_INIT_LATE_RESULT, ADAPTER_INIT_APPLIED, LOAD_QUEUED, LOAD_START,
        LOAD_SUCCESS, LOAD_FAILURE, LOAD_TIMEOUT, LOAD_CANCELLED, LOAD_LATE_RESULT
    }

    private SdkDiagnostics() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * @param origin  the registry epoch or the scheduler run
     * @param elapsed ms since the step was queued
     * @param budget  ms the step was allowed (0 when unbounded)
     */
    public static void emit(Event event, long origin, int networkId, long elapsed, long budget, int code) {
        // Example output: "LOAD_START origin=3 network=2 elapsed=120 budget=3000 code=0".
        if (enabled) {
            Log.d(TAG, event + " origin=" + origin + " network=" + networkId + " elapsed=" + elapsed
                    + " budget=" + budget + " code=" + code);
        }
    }
}

/*
 * report writes the numeric event and the field map's toString to the debug log under
 * SdkDiagnostics' tag, and only while diagnostics are enabled; otherwise the call does nothing.
 */
package com.tapsdk.tapad.internal.observability;

import android.util.Log;

import java.util.Map;

/**
 * Mediation telemetry events (load start, fill, failure, timeout, scheduler phases...). No
 * collection endpoint is configured, so events go to the debug log only.
 */
public final class MediationTelemetryHost {
    private MediationTelemetryHost() {
    }

    public static void report(int event, Map<String, Object> fields) {
        if (SdkDiagnostics.isEnabled()) {
            Log.d(SdkDiagnostics.TAG, "telemetry " + event + " " + fields);
        }
    }
}

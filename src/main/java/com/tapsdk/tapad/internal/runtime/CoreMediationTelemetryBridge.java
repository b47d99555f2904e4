/*
 * Splits a Core status payload into its numeric event and the remaining fields, then hands both to
 * MediationTelemetryHost, which only logs while diagnostics are enabled.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Passes Core's status events ({"event":n, ...fields}) on to the mediation telemetry. */
public final class CoreMediationTelemetryBridge {
    private CoreMediationTelemetryBridge() {
    }

    public static void report(JSONObject payload) {
        // A null payload is dropped without any report.
        if (payload == null) {
            return;
        }
        Map<String, Object> fields = new HashMap<>();
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"event".equals(key)) {
                // opt returns the raw values, so nested objects and arrays are passed on as JSON
                // objects.
                fields.put(key, payload.opt(key));
            }
        }
        // A missing or non-numeric event becomes 0.
        MediationTelemetryHost.report(payload.optInt("event"), fields);
    }
}

/*
 * Turns a provider's extra map into the plain string-keyed map used as session metadata.
 */
package com.tapsdk.tapad.group.adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Session metadata taken from what the provider reports about an ad.
 */
public final class AdapterAdMetadata {
    private AdapterAdMetadata() {
    }

    /**
     * A copy of the provider's map without null keys or values; empty for null.
     */
    public static Map<String, Object> fromProvider(Map<String, ?> extra) {
        // Null and empty input both return the immutable empty map, so callers must not write to
        // the result.
        if (extra == null || extra.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, ?> entry : extra.entrySet()) {
            // Entries with a null key or value are dropped; the other values are put by reference,
            // not copied.
            if (entry.getKey() != null && entry.getValue() != null) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }
}

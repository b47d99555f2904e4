/*
 * Callback through which a Core instance reports a named action with its JSON payload.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

/** Receives a Core instance's named callbacks with their JSON payload. */
public interface AdCallbackListener {
    void onCallback(String action, String payloadJson);
}

/*
 * Receives provider events on their way to Core, one ProviderEvent per call.
 */
package com.tapsdk.tapad.internal.selfrender;

/** Takes the provider's events for Core. */
public interface ProviderEventSink {
    void accept(ProviderEvent event);
}

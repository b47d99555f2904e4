/*
 * Implementations return the correlation id and window key of their load as strings.
 */
package com.tapsdk.tapad.internal;

/** A presenter that can say which load its playback belongs to. */
public interface IoniaPlaybackSource {
    String ioniaTriggerCorrelationId();

    String ioniaWindowKey();
}

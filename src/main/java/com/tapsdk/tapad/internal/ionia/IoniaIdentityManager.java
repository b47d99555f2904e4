/*
 * A process-wide singleton with no state; its hooks for before a load and after the ads arrive can
 * be called from any thread.
 */
package com.tapsdk.tapad.internal.ionia;

/**
 * Hooks for attaching the user's identity to ad requests. The identity service is not part of
 * this build, so both hooks have nothing to do.
 */
public final class IoniaIdentityManager {
    private static final IoniaIdentityManager INSTANCE = new IoniaIdentityManager();

    private IoniaIdentityManager() {
    }

    public static IoniaIdentityManager getInstance() {
        return INSTANCE;
    }

    public void onAdLoadRequested() {
    }

    /**
     * requestId is accepted and not used.
     */
    public void enrichAfterGetAds(String requestId) {
    }
}

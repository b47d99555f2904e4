/*
 * A load request for interstitials, built from a base request through the superclass constructor.
 */
package com.tapsdk.tapad.group.adapter;

public class AdapterInterstitialLoadRequest extends AdapterLoadRequest {
    public AdapterInterstitialLoadRequest(AdapterLoadRequest base, int insertStyle, boolean nativeRoute, long timeout) {
        super(base);
    }
}

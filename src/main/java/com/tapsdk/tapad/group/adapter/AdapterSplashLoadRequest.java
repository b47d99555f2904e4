/*
 * Load request for splash routes; it carries the base request's placement, size, count and preload
 * values, copied through the base copy constructor.
 */
package com.tapsdk.tapad.group.adapter;

public class AdapterSplashLoadRequest extends AdapterLoadRequest {
    public AdapterSplashLoadRequest(AdapterLoadRequest base, int imageAcceptedWidthPx, int imageAcceptedHeightPx,
                                    int screenType, boolean nativeRoute, boolean allowCached, boolean doubleWindow,
                                    long timeout) {
        super(base);
    }
}

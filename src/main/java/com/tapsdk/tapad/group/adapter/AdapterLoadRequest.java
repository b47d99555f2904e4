/*
 * Immutable carrier of one route's load values (placement id, accepted width and height in px, ad
 * count and preload flag) that every loader reads. The typed reward and splash requests start from
 * one of these through the protected copy constructor, so all requests share the same base values.
 */
package com.tapsdk.tapad.group.adapter;

/**
 * What a loader needs from one route: the network's placement, the accepted size and the count.
 */
public class AdapterLoadRequest {
    private final String placementId;
    private final int acceptedWidthPx;
    private final int acceptedHeightPx;
    private final int adCount;
    private final boolean preload;

    public AdapterLoadRequest(String placementId, int acceptedWidthPx, int acceptedHeightPx, int adCount,
                              boolean preload, String minaId, String query) {
        this.placementId = placementId;
        this.acceptedWidthPx = acceptedWidthPx;
        this.acceptedHeightPx = acceptedHeightPx;
        this.adCount = adCount;
        this.preload = preload;
    }

    /**
     * Lets a typed request start from an existing base request by copying its five stored values
     * field by field into a new object.
     */
    protected AdapterLoadRequest(AdapterLoadRequest base) {
        this(base.placementId, base.acceptedWidthPx, base.acceptedHeightPx, base.adCount, base.preload,
                null, null);
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAcceptedWidthPx() {
        return acceptedWidthPx;
    }

    public int getAcceptedHeightPx() {
        return acceptedHeightPx;
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isPreload() {
        return preload;
    }
}

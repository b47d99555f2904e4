package com.tapsdk.tapad.group.adapter;

public class AdapterInterstitialLoadRequest extends AdapterLoadRequest {
    private final int insertStyle;
    private final boolean nativeRoute;
    private final long timeout;

    public AdapterInterstitialLoadRequest(AdapterLoadRequest base, int insertStyle, boolean nativeRoute, long timeout) {
        super(base);
        this.insertStyle = insertStyle;
        this.nativeRoute = nativeRoute;
        this.timeout = timeout;
    }

    public int getInsertStyle() {
        return insertStyle;
    }

    /** True when the route serves a native feed creative that the core renders itself. */
    public boolean isNativeRoute() {
        return nativeRoute;
    }

    public long getTimeout() {
        return timeout;
    }
}

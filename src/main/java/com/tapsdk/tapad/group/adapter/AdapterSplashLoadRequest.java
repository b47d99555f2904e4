package com.tapsdk.tapad.group.adapter;

public class AdapterSplashLoadRequest extends AdapterLoadRequest {
    private final int imageAcceptedWidthPx;
    private final int imageAcceptedHeightPx;
    private final int screenType;
    private final boolean nativeRoute;
    private final boolean allowCached;
    private final boolean doubleWindow;
    private final long timeout;

    public AdapterSplashLoadRequest(AdapterLoadRequest base, int imageAcceptedWidthPx, int imageAcceptedHeightPx,
                                    int screenType, boolean nativeRoute, boolean allowCached, boolean doubleWindow,
                                    long timeout) {
        super(base);
        this.imageAcceptedWidthPx = imageAcceptedWidthPx;
        this.imageAcceptedHeightPx = imageAcceptedHeightPx;
        this.screenType = screenType;
        this.nativeRoute = nativeRoute;
        this.allowCached = allowCached;
        this.doubleWindow = doubleWindow;
        this.timeout = timeout;
    }

    public int getImageAcceptedWidthPx() {
        return imageAcceptedWidthPx;
    }

    public int getImageAcceptedHeightPx() {
        return imageAcceptedHeightPx;
    }

    public int getScreenType() {
        return screenType;
    }

    public boolean isNativeRoute() {
        return nativeRoute;
    }

    public boolean isAllowCached() {
        return allowCached;
    }

    public boolean isDoubleWindow() {
        return doubleWindow;
    }

    public long getTimeout() {
        return timeout;
    }
}

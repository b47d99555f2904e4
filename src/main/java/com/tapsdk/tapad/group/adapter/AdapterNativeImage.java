/*
 * Immutable description of one native-ad image as the provider reports it: its URL and its pixel
 * width and height, stored without checks.
 */
package com.tapsdk.tapad.group.adapter;

/**
 * One image of a native ad, as the provider describes it.
 */
public final class AdapterNativeImage {
    private final String url;
    private final int width;
    private final int height;

    public AdapterNativeImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

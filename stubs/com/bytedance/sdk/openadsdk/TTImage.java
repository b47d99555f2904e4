// Stand-in for the CSJ ad SDK's image description (url and size).
package com.bytedance.sdk.openadsdk;

public class TTImage {
    private final int width, height;
    private final String imageUrl;

    public TTImage(int width, int height, String url) {
        this.width = width;
        this.height = height;
        this.imageUrl = url;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public String getImageUrl() { return imageUrl; }
}

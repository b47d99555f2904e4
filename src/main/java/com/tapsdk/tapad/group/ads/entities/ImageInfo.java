/*
 * Plain holder for one feed image's URL and pixel size.
 */
package com.tapsdk.tapad.group.ads.entities;

/**
 * One image of a native feed ad.
 */
public class ImageInfo {
    public String imageUrl;
    public int width;
    public int height;
}

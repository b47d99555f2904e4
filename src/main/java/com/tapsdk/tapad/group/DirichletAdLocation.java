/*
 * Holds one immutable location fix (latitude, longitude and accuracy) for the ad SDK; the fields
 * are final and only read after construction.
 */
package com.tapsdk.tapad.group;

/**
 * 位置信息
 */
public class DirichletAdLocation {
    public final double latitude;
    public final double longitude;
    public final double accuracy;

    /**
     * 创建 DirichletAdLocation 对象，用于传递位置信息
     *
     * @param latitude  纬度
     * @param longitude 经度
     * @param accuracy  精度
     */
    public DirichletAdLocation(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    /**
     * Lists all three values, e.g. DirichletAdLocation{latitude=1.5, longitude=2.0,
     * accuracy=10.0}.
     */
    @Override
    public String toString() {
        return "DirichletAdLocation{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                '}';
    }
}

/*
 * One coupon, filled by Gson. The id and price default to 0 when missing.
 */
package com.zenrotor.sdkmaster.model;

/** A coupon. */
public class JuanDetails {
    private int id;
    private String title;
    private float price;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public float getPrice() {
        return price;
    }
}

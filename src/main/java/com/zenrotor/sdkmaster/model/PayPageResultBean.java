/*
 * Serializable, so it can be carried in an Intent or Bundle. Gson fills it from pay/page's answer.
 */
package com.zenrotor.sdkmaster.model;

import java.io.Serializable;

/** The pay page's data for an order; cp_id: the coupon to apply (0 = none). */
public class PayPageResultBean implements Serializable {
    private String order_id;
    private String product_name;
    private float product_price;
    /**
     * Defaults to 0, meaning no coupon, when the answer omits it.
     */
    private int cp_id;

    public String getOrder_id() {
        return order_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public float getProduct_price() {
        return product_price;
    }

    public int getCp_id() {
        return cp_id;
    }
}

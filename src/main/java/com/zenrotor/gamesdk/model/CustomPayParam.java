/*
 * A plain bean for the payment request, filled by the game through setters and read through
 * getters. Nothing is checked or defaulted, so an unset field stays null, or 0 for the price.
 */
package com.zenrotor.gamesdk.model;

/** What the game asks to be paid: its order, the product, and the role paying. */
public class CustomPayParam {
    private String cp_order_id;
    /**
     * Held as a float, so a price such as 0.1 is stored as the nearest float value, not exactly
     * 0.1.
     */
    private float product_price;
    private String product_id;
    private String product_name;
    private String product_desc;
    private String currency;
    /**
     * Free-form extra text kept with the order; no format is imposed here.
     */
    private String ext;
    /**
     * The role that is paying. The setter stores the reference, so later changes to that RoleInfo
     * show through here.
     */
    private RoleInfo role;

    public String getCp_order_id() {
        return cp_order_id;
    }

    public void setCp_order_id(String cp_order_id) {
        this.cp_order_id = cp_order_id;
    }

    public float getProduct_price() {
        return product_price;
    }

    public void setProduct_price(float product_price) {
        this.product_price = product_price;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getProduct_desc() {
        return product_desc;
    }

    public void setProduct_desc(String product_desc) {
        this.product_desc = product_desc;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public RoleInfo getRole() {
        return role;
    }

    public void setRole(RoleInfo role) {
        this.role = role;
    }
}

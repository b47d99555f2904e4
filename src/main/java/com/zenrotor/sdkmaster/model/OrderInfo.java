/*
 * Gson fills these from preorder's answer. They are the pair of values that payPage takes, and
 * either is null when missing.
 */
package com.zenrotor.sdkmaster.model;

/** The preorder answer. */
public class OrderInfo {
    private String order_id;
    private String pay_token;

    public String getOrder_id() {
        return order_id;
    }

    public String getPay_token() {
        return pay_token;
    }
}

/*
 * An order as the server returns it from pay/query. The field names mix camelCase and snake_case
 * and must match the answer's JSON keys exactly, because Gson maps JSON keys to fields by name. A
 * renamed field would silently stay null or 0.
 */
package com.zenrotor.sdkmaster.model;

/** An order as the server has it; status "2" = paid, cpStatus "2" = delivered to the game. */
public class QueryOrder {
    private String orderId;
    private String cp_order_id;
    private String productId;
    private String productName;
    private String payway;
    /**
     * Compared as text, so "2" and 2 in the JSON both arrive as "2" only because Gson converts a
     * number to a String field.
     */
    private String status;
    private String cpStatus;
    private String mem_id;
    private String mg_mem_id;
    private String role_id;
    private String role_name;
    /**
     * A float, so currency amounts are approximate, and 0 when the answer omits it.
     */
    private float realAmount;

    public String getOrderId() {
        return orderId;
    }

    public String getCp_order_id() {
        return cp_order_id;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getPayway() {
        return payway;
    }

    public String getStatus() {
        return status;
    }

    public String getCpStatus() {
        return cpStatus;
    }

    public String getMem_id() {
        return mem_id;
    }

    public String getMg_mem_id() {
        return mg_mem_id;
    }

    public String getRole_id() {
        return role_id;
    }

    public String getRole_name() {
        return role_name;
    }

    public float getRealAmount() {
        return realAmount;
    }
}

/*
 * A paid order as handed to the game, with public fields plus setters that assign them. It holds
 * the role, member and uuid ids, the order ids, status, product and amount. Unset fields stay
 * null, or 0 for the amount.
 */
package com.zenrotor.sdkmaster.model;

/** A paid order, as checkUserOrder hands it to the game. */
public class QueryOrderInfo {
    public String role_id;
    public String role_name;
    public String uuid;
    public String mem_id;
    public String orderId;
    public String cp_order_id;
    public String status;
    public String productId;
    public String productName;
    /**
     * A float, like QueryOrder's realAmount, so the amount is approximate.
     */
    public float realAmount;

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMem_id(String mem_id) {
        this.mem_id = mem_id;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCp_order_id(String cp_order_id) {
        this.cp_order_id = cp_order_id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setRealAmount(float realAmount) {
        this.realAmount = realAmount;
    }
}

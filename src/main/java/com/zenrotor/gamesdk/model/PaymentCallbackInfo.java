/*
 * Public message and amount, set by the constructor; the amount is a float like CustomPayParam's
 * price.
 */
package com.zenrotor.gamesdk.model;

/** A payment that went through, with its amount. */
public class PaymentCallbackInfo {
    public String msg;
    public float money;

    public PaymentCallbackInfo(String msg, float money) {
        this.msg = msg;
        this.money = money;
    }
}

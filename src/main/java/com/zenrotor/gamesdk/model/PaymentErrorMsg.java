/*
 * Code, message and amount, all public and set by the constructor; money keeps the amount of the
 * failed attempt.
 */
package com.zenrotor.gamesdk.model;

/** Why a payment failed, with its amount. */
public class PaymentErrorMsg {
    public int code;
    public String msg;
    public float money;

    public PaymentErrorMsg(int code, String msg, float money) {
        this.code = code;
        this.msg = msg;
        this.money = money;
    }
}

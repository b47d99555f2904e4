/*
 * Result of an order check: the queried order on success, else a message and code.
 */
package com.zenrotor.gamesdk.listener;

import com.zenrotor.sdkmaster.model.QueryOrderInfo;

public interface OnCheckUserOrderListener {
    void paymentSuccess(QueryOrderInfo queryOrderInfo);

    void paymentError(String msg, int code);
}

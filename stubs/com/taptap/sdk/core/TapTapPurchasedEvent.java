// Stand-in for the TapTap SDK's purchase event (com.taptap.sdk.core).
package com.taptap.sdk.core;

import org.json.JSONObject;

public class TapTapPurchasedEvent {
    public final String orderId, productName, currency, payway;
    public final float amount;
    public final JSONObject extra;

    public TapTapPurchasedEvent(String orderId, String productName, float amount, String currency,
                                String payway, JSONObject extra) {
        this.orderId = orderId;
        this.productName = productName;
        this.amount = amount;
        this.currency = currency;
        this.payway = payway;
        this.extra = extra;
    }
}

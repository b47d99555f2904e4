// Stand-in for the TapTap SDK's event reporting (com.taptap.sdk.core.TapTapEvent): queues each
// event with the client id and user id; ignored before TapTapSdk.init.
package com.taptap.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TapTapEvent {
    private static String userId;
    private static final List<JSONObject> events = new ArrayList<>();

    public static void deviceInitialize(JSONObject properties) {
        queue("device_initialize", properties);
    }

    public static void setUserId(String id, JSONObject properties) {
        userId = id;
        queue("user_login", properties);
    }

    public static String getUserId() { return userId; }

    public static void logPurchasedEvent(TapTapPurchasedEvent e) {
        try {
            queue("charge", new JSONObject().put("order_id", e.orderId).put("product", e.productName)
                    .put("amount", e.amount).put("currency_type", e.currency).put("payment", e.payway)
                    .put("extra", e.extra));
        } catch (JSONException ignored) {
        }
    }

    /** Events queued for upload, oldest first. */
    public static synchronized List<JSONObject> getPendingEvents() {
        return new ArrayList<>(events);
    }

    private static synchronized void queue(String name, JSONObject properties) {
        TapTapSdkOptions options = TapTapSdk.getOptions();
        if (options == null) return;
        JSONObject e = new JSONObject();
        try {
            e.put("name", name).put("client_id", options.getClientId()).put("user_id", userId)
                    .put("properties", properties == null ? new JSONObject() : properties);
        } catch (JSONException ignored) {
        }
        // Events stay in this in-memory list and are never uploaded, whereas the TapTap SDK sends
        // them to its analytics service.
        events.add(e);
    }
}

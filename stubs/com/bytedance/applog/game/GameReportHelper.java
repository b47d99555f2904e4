// Stand-in for the ByteDance AppLog game-event helper (com.bytedance.applog.game).
package com.bytedance.applog.game;

import com.bytedance.applog.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReportHelper {

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        try {
            AppLog.onEvent("purchase", new JSONObject().put("content_type", type).put("content_name", name)
                    .put("content_id", id).put("content_num", num).put("payment_channel", channel)
                    .put("currency", currency).put("is_success", success).put("currency_amount", amount));
        } catch (JSONException ignored) {
        }
    }

    public static void onEventRegister(String method, boolean success) {
        try {
            AppLog.onEvent("register", new JSONObject().put("method", method).put("is_success", success));
        } catch (JSONException ignored) {
        }
    }
}

// Stand-in for the Tencent GDT user-action helpers (com.qq.gdt.action.ActionUtils).
package com.qq.gdt.action;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionUtils {

    public static void onPurchase(String type, String name, String id, int num, String channel,
                                  String currency, int value, boolean success) {
        try {
            GDTAction.logAction("PURCHASE", new JSONObject().put("content_type", type).put("name", name)
                    .put("content_id", id).put("content_num", num).put("payment_channel", channel)
                    .put("currency", currency).put("value", value).put("is_success", success));
        } catch (JSONException ignored) {
        }
    }

    public static void onRegister(String method, boolean success) {
        try {
            GDTAction.logAction("REGISTER", new JSONObject().put("method", method).put("is_success", success));
        } catch (JSONException ignored) {
        }
    }

    public static void onCreateRole(String roleName) {
        try {
            GDTAction.logAction("CREATE_ROLE", new JSONObject().put("role_name", roleName));
        } catch (JSONException ignored) {
        }
    }

    public static void onUpdateLevel(int level) {
        try {
            GDTAction.logAction("UPDATE_LEVEL", new JSONObject().put("level", level));
        } catch (JSONException ignored) {
        }
    }
}

// Stand-in for the Tencent GDT user-action SDK (com.qq.gdt.action.GDTAction): keeps the action
// set, channel and user id it is given and queues the logged actions once started.
package com.qq.gdt.action;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GDTAction {
    private static String userActionSetId, channelId, userUniqueId;
    private static boolean started;
    private static final List<JSONObject> actions = new ArrayList<>();

    public static void init(Context context, String actionSetId, String secretKey, ChannelType type, String channel) {
        userActionSetId = actionSetId;
        channelId = channel;
    }

    public static String getUserActionSetId() { return userActionSetId; }

    public static void start() {
        if (userActionSetId == null) return;
        started = true;
        logAction("START_APP");
    }

    public static void setUserUniqueId(String id) {
        userUniqueId = id;
    }

    public static void logAction(String type) {
        logAction(type, null);
    }

    /** Queues an action with the action set and user id; ignored until start(). */
    public static synchronized void logAction(String type, JSONObject params) {
        if (!started) return;
        JSONObject a = new JSONObject();
        try {
            a.put("action_type", type).put("user_action_set_id", userActionSetId).put("channel", channelId)
                    .put("user_unique_id", userUniqueId).put("params", params == null ? new JSONObject() : params);
        } catch (JSONException ignored) {
        }
        // The action is only kept in memory and is never sent, whereas the real SDK uploads logged
        // actions to its server.
        actions.add(a);
    }

    /** Actions queued for upload, oldest first. */
    public static synchronized List<JSONObject> getPendingActions() {
        return new ArrayList<>(actions);
    }
}

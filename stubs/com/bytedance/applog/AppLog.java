// Stand-in for the ByteDance AppLog attribution SDK (com.bytedance.applog.AppLog): keeps the
// config, user id and header it is given and queues the reported events with them.
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppLog {
    private static InitConfig config;
    private static String userUniqueId;
    private static final HashMap<String, Object> header = new HashMap<>();
    private static final List<JSONObject> events = new ArrayList<>();
    private static String currentPage;

    /**
     * Does nothing here; AppLog's version turns encryption and compression of uploaded data on or
     * off.
     */
    public static void setEncryptAndCompress(boolean enable) {
    }

    public static synchronized void init(Context context, InitConfig initConfig) {
        config = initConfig;
        if (initConfig.isAutoStart()) onEvent("launch", null);
    }

    public static InitConfig getInitConfig() {
        return config;
    }

    public static void setUserUniqueID(String id) {
        userUniqueId = id;
    }

    public static String getUserUniqueID() {
        return userUniqueId;
    }

    public static synchronized void setHeaderInfo(HashMap<String, Object> custom) {
        if (custom != null) header.putAll(custom);
    }

    public static synchronized HashMap<String, Object> getHeaderInfo() {
        return new HashMap<>(header);
    }

    public static void onResume(Activity activity) {
        currentPage = activity.getClass().getName();
    }

    public static void onPause(Activity activity) {
        currentPage = null;
    }

    /** Queues one event with the user id and header current at the call; ignored before init. */
    public static synchronized void onEvent(String event, JSONObject params) {
        if (config == null) return;
        JSONObject e = new JSONObject();
        try {
            e.put("event", event).put("aid", config.getAid()).put("channel", config.getChannel())
                    .put("user_unique_id", userUniqueId).put("page", currentPage)
                    .put("header", new JSONObject(header)).put("params", params == null ? new JSONObject() : params);
        } catch (JSONException ignored) {
        }
        // Events only pile up here; AppLog sends them to its server.
        events.add(e);
    }

    /** Events queued for upload, oldest first. */
    public static synchronized List<JSONObject> getPendingEvents() {
        return new ArrayList<>(events);
    }
}

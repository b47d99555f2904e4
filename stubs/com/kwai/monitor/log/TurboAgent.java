// Stand-in for the Kuaishou attribution SDK (com.kwai.monitor.log.TurboAgent): keeps the config
// and queues each reported action with the app id, channel and OAID; ignored before init.
package com.kwai.monitor.log;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TurboAgent {
    private static TurboConfig config;
    private static final List<JSONObject> actions = new ArrayList<>();

    public static void init(TurboConfig turboConfig) {
        config = turboConfig;
    }

    public static TurboConfig getConfig() {
        return config;
    }

    public static void onAppActive() { report("app_active", null); }

    public static void onRegister() { report("register", null); }

    public static void onPay(int amount) { report("pay", amount); }

    public static void onGameCreateRole(String roleName) { report("create_role", roleName); }

    public static void onGameUpgradeRole(int level) { report("upgrade_role", level); }

    public static void onPageResume(Activity activity) { report("page_resume", activity.getClass().getName()); }

    public static void onPagePause(Activity activity) { report("page_pause", activity.getClass().getName()); }

    /** Actions queued for upload, oldest first. */
    public static synchronized List<JSONObject> getPendingActions() {
        return new ArrayList<>(actions);
    }

    private static synchronized void report(String action, Object value) {
        if (config == null) return;
        JSONObject a = new JSONObject();
        try {
            a.put("action", action).put("value", value).put("app_id", config.getAppId())
                    .put("channel", config.getAppChannel())
                    .put("oaid", config.getOAIDProxy() == null ? null : config.getOAIDProxy().getOAID());
        } catch (JSONException ignored) {
        }
        // Actions only pile up in memory here, while the real agent sends them to its server.
        actions.add(a);
    }
}

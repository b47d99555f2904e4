// Stand-in for the GravityEngine analytics SDK (cn.gravity.android.GravityEngineSDK): keeps the
// identity, super properties and user operations it is given and queues events until flush().
package cn.gravity.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GravityEngineSDK {
    private static final Map<String, GravityEngineSDK> INSTANCES = new HashMap<>();
    private final GEConfig config;
    private final JSONObject superProperties = new JSONObject();
    private final Map<String, Long> timedEvents = new HashMap<>();
    private final List<JSONObject> pending = new ArrayList<>();
    private String clientId;

    private GravityEngineSDK(GEConfig config) {
        this.config = config;
    }

    public static synchronized GravityEngineSDK setupAndStart(GEConfig config) {
        GravityEngineSDK sdk = INSTANCES.get(config.getAccessToken());
        if (sdk == null) {
            sdk = new GravityEngineSDK(config);
            INSTANCES.put(config.getAccessToken(), sdk);
        }
        return sdk;
    }

    public void initialize(String accessToken, String clientId, String userName, String channel,
                           InitializeCallback callback, boolean async) {
        this.clientId = clientId;
        // Here async is ignored and nothing is sent: the result is posted to the main looper and
        // fails only on an empty token or client id. GravityEngine's initialize registers the user
        // with its server.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(clientId)) {
                callback.onFailed("access token and client id are required", null);
                return;
            }
            JSONObject user = new JSONObject();
            try {
                user.put("client_id", clientId).put("user_name", userName).put("channel", channel);
            } catch (JSONException ignored) {
            }
            callback.onSuccess(user, new JSONObject());
        });
    }

    public synchronized void trackPayEvent(int amount, String currency, String orderId, String productName, String payway) {
        track("$PayEvent", props("$pay_amount", amount, "$pay_type", currency, "$order_id", orderId,
                "$pay_reason", productName, "$pay_method", payway));
    }

    public synchronized void trackRegisterEvent() {
        track("$RegisterEvent", null);
    }

    public synchronized void timeEvent(String eventName) {
        timedEvents.put(eventName, SystemClock.elapsedRealtime());
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject all = copy(superProperties);
        merge(all, properties);
        Long start = timedEvents.remove(eventName);
        if (start != null) put(all, "$event_duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
        queue("track", eventName, all);
    }

    public synchronized void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public synchronized void unsetSuperProperty(String key) {
        superProperties.remove(key);
    }

    public synchronized void clearSuperProperties() {
        Iterator<String> keys = superProperties.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    public synchronized JSONObject getSuperProperties() {
        return copy(superProperties);
    }

    public synchronized void user_set(JSONObject p) { queue("user_set", null, p); }

    public synchronized void user_setOnce(JSONObject p) { queue("user_setOnce", null, p); }

    public synchronized void user_increment(JSONObject p) { queue("user_increment", null, p); }

    public synchronized void user_max(JSONObject p) { queue("user_max", null, p); }

    public synchronized void user_min(JSONObject p) { queue("user_min", null, p); }

    public synchronized void user_append(JSONObject p) { queue("user_append", null, p); }

    public synchronized void user_uniqAppend(JSONObject p) { queue("user_uniqAppend", null, p); }

    public synchronized void user_unset(String key) {
        queue("user_unset", null, props(key, 0));
    }

    public synchronized void user_delete() {
        queue("user_delete", null, null);
    }

    /** Events recorded and not yet flushed, oldest first. */
    public synchronized List<JSONObject> getPendingEvents() {
        return new ArrayList<>(pending);
    }

    public synchronized void flush() {
        // flush only drops the queued events here; GravityEngine's flush uploads them to its
        // server.
        pending.clear();
    }

    private void queue(String type, String event, JSONObject properties) {
        JSONObject e = props("type", type, "client_id", clientId, "time", System.currentTimeMillis());
        if (event != null) put(e, "event", event);
        put(e, "properties", properties == null ? new JSONObject() : copy(properties));
        pending.add(e);
    }

    private static JSONObject props(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException ignored) {
        }
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) return;
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            put(into, k, from.opt(k));
        }
    }

    private static JSONObject copy(JSONObject o) {
        JSONObject c = new JSONObject();
        merge(c, o);
        return c;
    }
}

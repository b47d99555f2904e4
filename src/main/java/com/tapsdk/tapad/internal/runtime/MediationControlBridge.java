/*
 * Builds one request's load command from an ad space's waterfall and hands it to
 * MediationRuntimeCoreBridge, which opens the plan that later load steps look up by request_id.
 * requestLoad keeps the routes whose network is ready, then makes exactly one Callback call. It
 * calls onError when no route is left, when the command cannot be built, or when the plan will not
 * open, and onReady otherwise. Registry observations and fill summaries only reach the log, and
 * only while SdkDiagnostics is enabled; submitFillSummaryAndRelease is the step that drops the
 * plan.
 */
package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

import com.tapsdk.tapad.internal.observability.SdkDiagnostics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

/**
 * The control plane in plain Java: turns an ad space's waterfall into the load command for one
 * request, and takes the registry's observations and each request's fill summary.
 */
public final class MediationControlBridge {
    /** The space has no route the ready adapters can serve; the host reports it as no fill. */
    public static final int SPACE_UNAVAILABLE = -9658;

    private MediationControlBridge() {
    }

    /**
     * Builds the load command from a space entry of the media settings ({@code space_id},
     * {@code count}, {@code is_preload}, {@code double_window}, {@code screen_type},
     * {@code routes[{route_key, code_bit}]}), keeping only routes whose network is ready.
     */
    public static void requestLoad(JSONObject space, Collection<Integer> readyNetworks, Callback callback) {
        // Declared outside the try so the error path can still pass on whatever part of the
        // command was built; it stays null if even the request id put fails.
        JSONObject command = null;
        try {
            // A random UUID with its dashes removed, 32 hex characters, keys this request's plan
            // in the runtime core until it is released.
            command = new JSONObject().put("request_id", UUID.randomUUID().toString().replace("-", ""));
            // count is clamped to at least 1, so a count of 0 or a negative count still asks for
            // one ad. Missing optional fields fall back to false or 0, while a missing space_id
            // throws into the error path.
            command.put("load", new JSONObject()
                    .put("space_id", space.getString("space_id"))
                    .put("count", Math.max(1, space.optInt("count", 1)))
                    .put("is_preload", space.optBoolean("is_preload", false))
                    .put("double_window", space.optBoolean("double_window", false))
                    .put("screen_type", space.optInt("screen_type", 0)));
            JSONArray routes = new JSONArray();
            JSONArray waterfall = space.getJSONArray("routes");
            for (int i = 0; i < waterfall.length(); i++) {
                JSONObject route = waterfall.getJSONObject(i);
                // A route is kept only when its code_bit network_type is among the ready networks,
                // and kept routes stay in waterfall order; types 1, 2, 3 with ready {1, 3} keep
                // the first and third route. A route without code_bit or network_type throws and
                // fails the whole command.
                if (readyNetworks.contains(route.getJSONObject("code_bit").getInt("network_type"))) {
                    routes.put(route);
                }
            }
            command.put("routes", routes);
            // routes is put before this check so the error callback still carries the empty list.
            if (routes.length() == 0) {
                callback.onError(command, SPACE_UNAVAILABLE, "无可用广告网络", null);
                return;
            }
        } catch (Exception e) {
            callback.onError(command, -9659, "加载指令生成失败", e);
            return;
        }
        // openLoadPlan returns false for a malformed command or when a plan with the same
        // request_id is already open, so onReady is only reached once the plan exists.
        if (!MediationRuntimeCoreBridge.openLoadPlan(command)) {
            callback.onError(command, -9659, "加载计划无效", null);
            return;
        }
        callback.onReady(command);
    }

    public static void submitAdapterRegistryObservation(JSONObject observation) {
        if (SdkDiagnostics.isEnabled()) {
            Log.d("DirichletSdk", "adapter registry " + observation);
        }
    }

    /**
     * Release removes the plan, so later calls with this request id find nothing; an unknown or
     * already released id gives a null summary and logs nothing.
     */
    public static void submitFillSummaryAndRelease(String requestId) {
        JSONObject summary = MediationRuntimeCoreBridge.releaseLoadPlan(requestId);
        if (summary != null && SdkDiagnostics.isEnabled()) {
            Log.d("DirichletSdk", "fill summary " + summary);
        }
    }

    public interface Callback {
        void onReady(JSONObject command);

        void onError(int code, String detail, Throwable throwable);

        void onError(JSONObject command, int code, String detail, Throwable throwable);
    }
}

/*
 * Keeps each load request's state in a process-wide map keyed by request id, from openLoadPlan
 * until releaseLoadPlan removes it. Calls go in order: open, then one bind of the routes the host
 * can serve, then any number of track ids, no-fill records and pricing projections, and finally
 * release, which turns the collected counts into a fill summary. The map is concurrent, and each
 * plan's mutable lists change under that plan's own lock; the route table is filled before the
 * plan is published and only read afterwards. Failures never throw out: byte[] results come back
 * empty, others null, "" or false.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.group.adapter.AdapterAdSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The runtime core's per-request state (load plans, track ids, no-fills) and registry verdict,
 * in plain Java. Every byte[] it hands out is UTF-8 JSON; an empty array means failure:
 * <ul>
 * <li>bindLoadPlan(reqId, routeKeys), read by SchedulerNativeBridge.begin:
 * {"request_id":s,"count":n,"routes":[{"route_key":k,"network_type":n,"bidding_type":b,"timeout":ms},...]}
 * with routes in routeKeys order, which is the waterfall order (first = highest priority);
 * count is the number of ads the request wants.</li>
 * <li>projectPricingIngress(reqId, routeKey, trackIds), passed to acceptOwnedLoadFact:
 * {"request_id":s,"route_key":k,"bidding_type":b,"track_ids":[s,...]}.</li>
 * <li>normalizeProviderCreative(kind, id, session, expiresAt), fed to the show core:
 * {"kind":s,"creative_id":s,"expires_at":ms,"price":p,"metadata":{...}}.</li>
 * </ul>
 */
public final class MediationRuntimeCoreBridge {
    /**
     * Shared by all requests; putIfAbsent in openLoadPlan makes a second open of the same request
     * id fail instead of replacing the live plan.
     */
    private static final Map<String, Plan> PLANS = new ConcurrentHashMap<>();

    private MediationRuntimeCoreBridge() {
    }

    private static final class Plan {
        final String requestId;
        final int count;
        /**
         * route_key to that route's code_bit object; written only in openLoadPlan before the plan
         * is published, so later reads take no lock.
         */
        final Map<Integer, JSONObject> routes = new HashMap<>();
        /**
         * Route keys of the one accepted bind, in bind order; a non-empty list means the plan is
         * already bound.
         */
        final List<Integer> bound = new ArrayList<>();
        /**
         * Every track id makeTrackId issued for this plan; its length is the filled count in the
         * summary.
         */
        final JSONArray trackIds = new JSONArray();
        final JSONArray noFills = new JSONArray();

        Plan(String requestId, int count) {
            this.requestId = requestId;
            this.count = count;
        }
    }

    /** Stores the plan of a load command ({@code request_id}, {@code load}, {@code routes}). */
    public static boolean openLoadPlan(JSONObject command) {
        try {
            Plan plan = new Plan(command.getString("request_id"), command.getJSONObject("load").getInt("count"));
            JSONArray routes = command.getJSONArray("routes");
            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.getJSONObject(i);
                // A repeated route_key keeps the last code_bit seen; a route lacking route_key or
                // code_bit makes the whole open fail.
                plan.routes.put(route.getInt("route_key"), route.getJSONObject("code_bit"));
            }
            return PLANS.putIfAbsent(plan.requestId, plan) == null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Binds the routes the host could resolve a loader for; each plan binds once. */
    public static byte[] bindLoadPlan(String requestId, List<Integer> routeKeys) {
        Plan plan = requestId == null ? null : PLANS.get(requestId);
        // A null or empty key list is refused before locking, so it never marks the plan bound.
        if (plan == null || routeKeys == null || routeKeys.isEmpty()) {
            return new byte[0];
        }
        synchronized (plan) {
            // Only the first accepted bind produces output; any later call gets the empty array,
            // even with the same keys.
            if (!plan.bound.isEmpty()) {
                return new byte[0];
            }
            try {
                JSONArray routes = new JSONArray();
                for (Integer key : routeKeys) {
                    JSONObject code = key == null ? null : plan.routes.get(key);
                    // An unknown key, a null key or a key repeated in routeKeys rejects the whole
                    // bind. Clearing bound undoes the keys added so far, so a later valid call can
                    // still bind the plan; [3, 3] adds 3, meets it again and resets.
                    if (code == null || plan.bound.contains(key)) {
                        plan.bound.clear();
                        return new byte[0];
                    }
                    plan.bound.add(key);
                    // network_type and timeout are required and throw into the catch when absent;
                    // bidding_type defaults to 0.
                    routes.put(new JSONObject().put("route_key", key)
                            .put("network_type", code.getInt("network_type"))
                            .put("bidding_type", code.optInt("bidding_type"))
                            .put("timeout", code.getLong("timeout")));
                }
                // Routes come out in routeKeys order, not the command's order; keys [5, 2] put
                // route 5 first.
                return bytes(new JSONObject().put("request_id", requestId).put("count", plan.count)
                        .put("routes", routes));
            } catch (Exception e) {
                plan.bound.clear();
                return new byte[0];
            }
        }
    }

    /** "" when the plan or route is unknown. */
    public static String makeTrackId(String requestId, int routeKey, int index, long nowMs) {
        Plan plan = requestId == null ? null : PLANS.get(requestId);
        // Track ids are issued for any route of the open plan, bound or not.
        if (plan == null || !plan.routes.containsKey(routeKey)) {
            return "";
        }
        // The time is written in base 36; request "abc", route 7, index 0 and nowMs 1000 give
        // "abc-7-0-rs", since 1000 is 27*36+28.
        String trackId = requestId + "-" + routeKey + "-" + index + "-" + Long.toString(nowMs, 36);
        synchronized (plan) {
            plan.trackIds.put(trackId);
        }
        return trackId;
    }

    public static byte[] projectPricingIngress(String requestId, int routeKey, JSONArray trackIds) {
        Plan plan = requestId == null ? null : PLANS.get(requestId);
        // The route must belong to the plan because its bidding_type goes into the output;
        // trackIds passes through as given.
        JSONObject code = plan == null ? null : plan.routes.get(routeKey);
        if (code == null || trackIds == null) {
            return new byte[0];
        }
        try {
            return bytes(new JSONObject().put("request_id", requestId).put("route_key", routeKey)
                    .put("bidding_type", code.optInt("bidding_type")).put("track_ids", trackIds));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Each call appends an entry, so repeated attempts on one route all appear in the summary's
     * no_fill list; an unknown request is ignored.
     */
    public static void recordNoFill(String requestId, int routeKey, long attemptId, int code, long delayMs) {
        Plan plan = requestId == null ? null : PLANS.get(requestId);
        if (plan == null) {
            return;
        }
        try {
            JSONObject noFill = new JSONObject().put("route_key", routeKey).put("attempt_id", attemptId)
                    .put("code", code).put("delay", delayMs);
            synchronized (plan) {
                plan.noFills.put(noFill);
            }
        } catch (Exception ignored) {
        }
    }

    /** Forgets the plan; returns its fill summary, or null when it was not open. */
    public static JSONObject releaseLoadPlan(String requestId) {
        // The plan is removed before the summary is built, so it is released even if the JSON step
        // fails, and a second release returns null.
        Plan plan = requestId == null ? null : PLANS.remove(requestId);
        if (plan == null) {
            return null;
        }
        try {
            synchronized (plan) {
                // routes counts the plan's route table, bound the accepted bind's keys and filled
                // the issued track ids; no_fill is the plan's own array, not a copy.
                return new JSONObject().put("request_id", requestId).put("routes", plan.routes.size())
                        .put("bound", plan.bound.size()).put("filled", plan.trackIds.length())
                        .put("no_fill", plan.noFills);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] normalizeProviderCreative(String kind, String creativeId, AdapterAdSession session,
                                                   long expiresAt) {
        try {
            // A null session yields price 0 and empty metadata, and a null creative id becomes "",
            // so these fields are always written.
            Map<String, Object> metadata = session == null ? null : session.getMetadata();
            return bytes(new JSONObject().put("kind", kind).put("creative_id", creativeId == null ? "" : creativeId)
                    .put("expires_at", expiresAt).put("price", session == null ? 0L : session.getPrice())
                    .put("metadata", metadata == null ? new JSONObject() : new JSONObject(metadata)));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The registry's verdict: init succeeds when at least one adapter is ready. */
    public static Result resolveAdapterRegistryTerminal(int ready, int failed, int unavailable) {
        // Negative counts give status -9503 with no output, which isSuccess reports as failure.
        if (ready < 0 || failed < 0 || unavailable < 0) {
            return new Result(-9503, null);
        }
        try {
            // Status 0 only means the verdict was computed; whether init succeeded is the
            // succeeded field. Ready 0, failed 2, unavailable 1 give succeeded false, code -1 and
            // a message carrying both counts.
            boolean succeeded = ready > 0;
            return new Result(0, new JSONObject().put("succeeded", succeeded).put("code", succeeded ? 0 : -1)
                    .put("message", succeeded ? "" : "没有可用的广告网络 (failed=" + failed
                            + ", unavailable=" + unavailable + ")"));
        } catch (Exception e) {
            return new Result(-9503, null);
        }
    }

    private static byte[] bytes(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static final class Result {
        public final int status;
        public final JSONObject output;

        Result(int status, JSONObject output) {
            this.status = status;
            this.output = output;
        }

        /**
         * Requires both a zero status and an output, so either failure path of
         * resolveAdapterRegistryTerminal reads as not successful.
         */
        public boolean isSuccess() {
            return status == 0 && output != null;
        }
    }
}

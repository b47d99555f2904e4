/*
 * Runs live in the static RUNS map by id, each locked on itself. Callers call begin with the plan,
 * then start with the routes and actions, then feed each attempt's outcome to acceptOwnedLoadFact,
 * and finally call close. advance is the only place that picks the next route or ends a run, and
 * it calls routes and actions outside the lock. Only one attempt is outstanding at a time, under a
 * globally increasing id, so a late or foreign result is recognised by its id and its ads are
 * destroyed.
 */
package com.tapsdk.tapad.group;

import android.os.SystemClock;

import com.tapsdk.tapad.group.ads.DirichletAd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The load scheduler. A run is one bound load plan (MediationRuntimeCoreBridge.bindLoadPlan's
 * JSON): its routes are tried one after another in waterfall order, each with its own timeout,
 * until the plan's count of ads has filled or every route has ended; then the run completes once.
 */
final class SchedulerNativeBridge {
    static final long DEFAULT_TIMEOUT_MS = 5000L;
    private static final AtomicLong NEXT_RUN = new AtomicLong(1);
    /**
     * Attempt ids are unique across runs and never 0, so an outstanding value of 0 means no
     * attempt is loading.
     */
    private static final AtomicLong NEXT_ATTEMPT = new AtomicLong(1);
    private static final Map<Long, Run> RUNS = new ConcurrentHashMap<>();
    private static final ScheduledThreadPoolExecutor WAKES = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "dirichlet_wake");
        thread.setDaemon(true);
        return thread;
    });

    static {
        // Cancelled wakes are removed from the single daemon thread's queue instead of waiting
        // there until their delay ends.
        WAKES.setRemoveOnCancelPolicy(true);
    }

    private SchedulerNativeBridge() {
    }

    private static final class Run {
        final int count;
        final List<Integer> routeKeys = new ArrayList<>();
        final List<Long> timeouts = new ArrayList<>();
        /**
         * Accepted ads, in waterfall order because attempts run one at a time; there are never
         * more than count.
         */
        final List<DirichletAd> ads = new ArrayList<>();
        List<SchedulerMechanicalAdapterExecutor.Route> routes;
        SchedulerMechanicalAdapterExecutor.TerminalActions actions;
        /**
         * Kept alongside the outstanding attempt id so close can cancel the route that is still
         * loading.
         */
        SchedulerMechanicalAdapterExecutor.Route outstandingRoute;
        long outstanding;
        int next;
        /**
         * Counts attempts whose load did not throw.
         */
        int started;
        /**
         * done means the terminal action was chosen and the ads now belong to the caller; closed
         * is set by close.
         */
        boolean done;
        boolean closed;

        Run(int count) {
            this.count = count;
        }
    }

    /** The run id for a bound plan, 0 when the plan cannot be read or has no route. */
    static long begin(byte[] plan) {
        try {
            JSONObject json = new JSONObject(new String(plan, StandardCharsets.UTF_8));
            JSONArray routes = json.getJSONArray("routes");
            // count is at least 1: a missing count, 0 or -3 all become 1.
            Run run = new Run(Math.max(1, json.optInt("count", 1)));
            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.getJSONObject(i);
                long timeout = route.optLong("timeout", 0L);
                // A route without an int route_key makes getInt throw, and the whole plan is
                // rejected with 0.
                run.routeKeys.add(route.getInt("route_key"));
                run.timeouts.add(timeout > 0 ? timeout : DEFAULT_TIMEOUT_MS);
            }
            if (run.routeKeys.isEmpty()) {
                return 0L;
            }
            long runId = NEXT_RUN.getAndIncrement();
            RUNS.put(runId, run);
            return runId;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** False when the run is unknown, already started, or the routes are not exactly the plan's. */
    static boolean start(long runId, List<? extends SchedulerMechanicalAdapterExecutor.Route> routes,
                         SchedulerMechanicalAdapterExecutor.TerminalActions actions) {
        Run run = RUNS.get(runId);
        if (run == null || routes == null || actions == null) {
            return false;
        }
        synchronized (run) {
            // A non-null actions marks a run that has already started, so a second start returns
            // false.
            if (run.actions != null || run.closed || routes.size() != run.routeKeys.size()) {
                return false;
            }
            List<SchedulerMechanicalAdapterExecutor.Route> ordered = new ArrayList<>();
            // Orders the routes by plan key. If two given routes share a key the later one wins,
            // and a route matched by two keys fails the start.
            for (Integer key : run.routeKeys) {
                SchedulerMechanicalAdapterExecutor.Route match = null;
                for (SchedulerMechanicalAdapterExecutor.Route route : routes) {
                    if (route != null && route.routeKey() == key) {
                        match = route;
                    }
                }
                if (match == null || ordered.contains(match)) {
                    return false;
                }
                ordered.add(match);
            }
            run.routes = ordered;
            run.actions = actions;
        }
        advance(run);
        return true;
    }

    /** Starts the next route, or completes the run when it has its ads or no route is left. */
    private static void advance(Run run) {
        while (true) {
            SchedulerMechanicalAdapterExecutor.Route route = null;
            long attemptId = 0L;
            long deadline = 0L;
            List<DirichletAd> ads = null;
            synchronized (run) {
                // Returns while an attempt is loading; the next step comes from that attempt's
                // result or from close.
                if (run.closed || run.done || run.outstanding != 0) {
                    return;
                }
                // Example with count 2 and three routes: if the first route fills two ads, the run
                // completes without trying the others. Otherwise it continues until two ads are
                // held or all three routes have ended.
                if (run.ads.size() >= run.count || run.next >= run.routes.size()) {
                    run.done = true;
                    ads = new ArrayList<>(run.ads);
                } else {
                    long timeout = run.timeouts.get(run.next);
                    route = run.routes.get(run.next++);
                    attemptId = NEXT_ATTEMPT.getAndIncrement();
                    deadline = SystemClock.uptimeMillis() + timeout;
                    run.outstanding = attemptId;
                    run.outstandingRoute = route;
                    run.started++;
                }
            }
            if (route == null) {
                // started is 0 only when every route's load threw, so three throwing routes give
                // fail rather than an empty complete.
                if (run.started == 0) {
                    run.actions.fail("no route could start");
                } else {
                    run.actions.complete(true, ads);
                }
                return;
            }
            try {
                route.load(attemptId, deadline);
                return;
            } catch (Throwable throwable) {
                synchronized (run) {
                    run.started--;
                    if (run.outstanding != attemptId) {
                        return;
                    }
                    run.outstanding = 0L;
                }
            }
        }
    }

    /**
     * An attempt's outcome (1 fill, 2 no fill, 3 failure, 4 timeout). Only what the gate admits for
     * the run's current attempt counts; ads that do not count are destroyed.
     */
    static void acceptOwnedLoadFact(long runId, long attemptId, int routeKey, int outcome, List<DirichletAd> ads,
                                    byte[] ingress, SchedulerResultGate gate) {
        Run run = RUNS.get(runId);
        List<DirichletAd> rejected = new ArrayList<>();
        // The gate is checked before the run's lock, and a refused result never touches the run.
        if (run == null || gate == null || !gate.admit(runId, attemptId, routeKey)) {
            destroy(ads);
            return;
        }
        synchronized (run) {
            // A result for a closed or finished run, or for an attempt that is no longer current,
            // is dropped and all its ads are destroyed.
            if (run.closed || run.done || run.outstanding != attemptId) {
                rejected = ads == null ? Collections.<DirichletAd>emptyList() : ads;
            } else {
                run.outstanding = 0L;
                run.outstandingRoute = null;
                // Only a fill (1) adds ads, and only up to count. With count 2, one ad held and
                // three offered, one is added and two are destroyed; null entries are rejected.
                for (DirichletAd ad : ads == null ? Collections.<DirichletAd>emptyList() : ads) {
                    if (outcome == 1 && ad != null && run.ads.size() < run.count) {
                        run.ads.add(ad);
                    } else {
                        rejected.add(ad);
                    }
                }
            }
        }
        destroy(rejected);
        advance(run);
    }

    /** Ends the run: an attempt still loading is cancelled and ads not handed out are destroyed. */
    static void close(long runId) {
        // Removed first, so results that arrive later find no run and their ads are destroyed.
        Run run = RUNS.remove(runId);
        if (run == null) {
            return;
        }
        SchedulerMechanicalAdapterExecutor.Route route;
        long attemptId;
        List<DirichletAd> leftovers;
        synchronized (run) {
            run.closed = true;
            route = run.outstandingRoute;
            attemptId = run.outstanding;
            run.outstanding = 0L;
            // After done the ads were handed to complete and are not destroyed here; before done,
            // the held ads are leftovers.
            leftovers = run.done ? Collections.<DirichletAd>emptyList() : new ArrayList<>(run.ads);
        }
        if (route != null && attemptId != 0L) {
            // Exceptions from cancel are swallowed so the leftovers are still destroyed.
            try {
                route.cancel(attemptId);
            } catch (Throwable ignored) {
            }
        }
        destroy(leftovers);
    }

    /** Runs task at uptimeMs; the returned token cancels it, null when it cannot be scheduled. */
    static Runnable scheduleWakeAt(long uptimeMs, Runnable task) {
        try {
            // A time already past gives a delay of 0. Example: uptimeMs 1500 when uptime is now
            // 1000 waits 500 ms.
            Future<?> future = WAKES.schedule(task, Math.max(0L, uptimeMs - SystemClock.uptimeMillis()),
                    TimeUnit.MILLISECONDS);
            // cancel(false) only stops a wake that has not started; it does not interrupt one
            // already running.
            return () -> future.cancel(false);
        } catch (Exception e) {
            // If scheduling throws, the caller gets null, which cancelWake accepts as a no-op.
            return null;
        }
    }

    static void cancelWake(Runnable wake) {
        if (wake != null) {
            wake.run();
        }
    }

    private static void destroy(List<DirichletAd> ads) {
        if (ads == null) {
            return;
        }
        for (DirichletAd ad : ads) {
            if (ad != null) {
                // Each destroy is guarded so one throwing ad does not stop the rest from being
                // destroyed.
                try {
                    ad.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}

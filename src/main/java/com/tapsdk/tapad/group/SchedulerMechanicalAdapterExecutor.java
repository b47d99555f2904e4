/*
 * Holds only the two interfaces the scheduler in SchedulerNativeBridge works through. A Route
 * loads or cancels one numbered attempt, and TerminalActions receives the single end of a run.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletAd;

import java.util.List;

/** The contract between the scheduler and what it runs: one route per attempt, one terminal per run. */
final class SchedulerMechanicalAdapterExecutor {
    private SchedulerMechanicalAdapterExecutor() {
    }

    interface Route {
        /** Starts the route's load as attemptId; its result must come before deadlineMs (uptime). */
        void load(long attemptId, long deadlineMs);

        void cancel(long attemptId);

        /**
         * Matched against the plan's route_key values when a run starts; each key must map to a
         * distinct route.
         */
        int routeKey();
    }

    interface TerminalActions {
        /** seenTerminal: every route ended or enough ads came; ads in waterfall order. */
        void complete(boolean seenTerminal, List<DirichletAd> ads);

        void fail(String detail);
    }
}

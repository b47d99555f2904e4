/*
 * There is one gate per route of a run, and all of a request's gates share its terminal flag. bind
 * fixes the first nonzero attempt id it is given, and cancel marks that attempt dead. admit is
 * checked by acceptOwnedLoadFact before it touches the run, and returns true at most once.
 */
package com.tapsdk.tapad.group;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets one route's result into its run only once, only for the attempt the route was started as,
 * only while that attempt is not cancelled and only before the request has ended.
 */
final class SchedulerResultGate {
    private final long runId;
    private final int routeKey;
    private final AtomicBoolean terminal;
    private long boundAttemptId;
    private boolean cancelled;
    private boolean admitted;

    SchedulerResultGate(long runId, int routeKey, AtomicBoolean terminal) {
        this.runId = runId;
        this.routeKey = routeKey;
        this.terminal = terminal;
    }

    synchronized void bind(long attemptId) {
        // Binding 0 leaves the gate unbound, so a later nonzero id can still bind; after that,
        // other ids are ignored.
        if (boundAttemptId == 0) {
            boundAttemptId = attemptId;
        }
    }

    synchronized void cancel(long attemptId) {
        if (attemptId == boundAttemptId) {
            cancelled = true;
        }
    }

    synchronized boolean admit(long runId, long attemptId, int routeKey) {
        if (admitted || cancelled || terminal.get() || runId != this.runId || routeKey != this.routeKey
                || attemptId == 0 || attemptId != boundAttemptId) {
            return false;
        }
        admitted = true;
        return true;
    }
}

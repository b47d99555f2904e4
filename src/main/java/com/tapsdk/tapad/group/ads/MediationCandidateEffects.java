/*
 * Reports a candidate's lifecycle steps to MediationTelemetryHost, each as an event constant plus
 * a fact map built by statusFacts. The show and get-view steps go through once(), which guards
 * each with its own AtomicBoolean, so each of those four events is reported at most once per
 * effects object. Download, click and custom facts are reported on every call. The candidate
 * passed to the constructor is used only by reportCandidateFact; the other reporters take the
 * candidate as an argument.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The telemetry a candidate's show, view, click and download steps leave. Show and view effects
 * count once per candidate.
 */
final class MediationCandidateEffects {
    /**
     * Event codes passed to MediationTelemetryHost.report; each reporter below uses exactly one of
     * them.
     */
    static final int EVENT_CODEBIT_SHOW = 20;
    static final int EVENT_SPACE_SHOW = 21;
    static final int EVENT_CODEBIT_GET_VIEW = 22;
    static final int EVENT_SPACE_GET_VIEW = 23;
    static final int EVENT_CLICK = 24;
    static final int EVENT_DOWNLOAD_CANCEL = 25;
    static final int EVENT_DOWNLOAD_CONFIRM = 26;

    private final AdapterAdCandidate<?> candidate;
    /**
     * One flag per once-only event. The flags belong to this effects object and are never reset.
     */
    private final AtomicBoolean codebitShown = new AtomicBoolean();
    private final AtomicBoolean spaceShown = new AtomicBoolean();
    private final AtomicBoolean codebitViewed = new AtomicBoolean();
    private final AtomicBoolean spaceViewed = new AtomicBoolean();

    MediationCandidateEffects(AdapterAdCandidate<?> candidate) {
        this.candidate = candidate;
    }

    /** The candidate's identity plus status, message, extra and the view's size. */
    static Map<String, Object> statusFacts(AdapterAdCandidate<?> candidate, int status, String message, Object extra,
                                           View view) {
        // A fresh HashMap is built on each call, so callers may add their own fields. A null
        // message is stored as the empty string, while a null extra or view leaves its key out.
        Map<String, Object> facts = new HashMap<>();
        facts.put("request_id", candidate.getRequestId());
        facts.put("track_id", candidate.getTrackId());
        facts.put("network_type", candidate.networkType().getValue());
        facts.put("status", status);
        facts.put("message", message == null ? "" : message);
        if (extra != null) {
            facts.put("extra", extra);
        }
        if (view != null) {
            // Sizes are read at call time, so a 300-by-250 view adds view_width 300 and
            // view_height 250, and a view not yet laid out reports 0.
            facts.put("view_width", view.getWidth());
            facts.put("view_height", view.getHeight());
        }
        return facts;
    }

    void codebitShow(AdapterAdCandidate<?> candidate, Activity activity) {
        once(codebitShown, EVENT_CODEBIT_SHOW, candidate, null);
    }

    void spaceShow(AdapterAdCandidate<?> candidate, Activity activity) {
        once(spaceShown, EVENT_SPACE_SHOW, candidate, null);
    }

    void codebitGetView(AdapterAdCandidate<?> candidate, View view) {
        // A null view reports nothing and leaves the flag unset, so a later call with a real view
        // still reports.
        if (view != null) {
            once(codebitViewed, EVENT_CODEBIT_GET_VIEW, candidate, view);
        }
    }

    void spaceGetView(AdapterAdCandidate<?> candidate, View view) {
        if (view != null) {
            once(spaceViewed, EVENT_SPACE_GET_VIEW, candidate, view);
        }
    }

    void onDownloadCancel(AdapterAdCandidate<?> candidate) {
        MediationTelemetryHost.report(EVENT_DOWNLOAD_CANCEL, statusFacts(candidate, 0, "", null, null));
    }

    void onDownloadConfirm(AdapterAdCandidate<?> candidate) {
        MediationTelemetryHost.report(EVENT_DOWNLOAD_CONFIRM, statusFacts(candidate, 0, "", null, null));
    }

    void reportCandidateFact(int fact, Map<String, Object> fields) {
        // Caller fields are added after the base facts, so a field with the same key, such as
        // status, replaces the base value.
        Map<String, Object> facts = statusFacts(candidate, 0, "", null, null);
        if (fields != null) {
            facts.putAll(fields);
        }
        MediationTelemetryHost.report(fact, facts);
    }

    /** A click on a self-rendered ad; trigger is the motion kind that caused it, 0 for a touch. */
    void selfNativeClick(AdapterAdCandidate<?> candidate, Activity activity, View view, int trigger) {
        Map<String, Object> facts = statusFacts(candidate, 0, "", null, view);
        facts.put("trigger", trigger);
        MediationTelemetryHost.report(EVENT_CLICK, facts);
    }

    private static void once(AtomicBoolean flag, int event, AdapterAdCandidate<?> candidate, View view) {
        // compareAndSet lets only the first caller across threads report the event.
        if (flag.compareAndSet(false, true)) {
            MediationTelemetryHost.report(event, statusFacts(candidate, 0, "", null, view));
        }
    }
}

/*
 * Tracks the start and end of named SDK events. startEvent records a start time and reports it at
 * once. endEvent takes the started record back out, adds the outcome, detail and end time, and
 * reports again. Both reports go through NetworkApi.event asynchronously. Failures are dropped
 * unless the caller passes its own callback.
 */
package com.zenrotor.sdkmaster.event;

import com.zenrotor.sdkmaster.https.BaseServerCallback;
import com.zenrotor.sdkmaster.https.LogServerCallback;
import com.zenrotor.sdkmaster.https.NetworkApi;
import com.zenrotor.sdkmaster.model.Event;

import java.util.HashMap;
import java.util.Map;

/** Times the SDK's key events (init, login, logout, pay, ads) and reports each one to the server when it starts and when it ends. */
public class EventManager {
    public static final String EVENT_INIT = "init";
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_PAY = "pay";
    public static final String EVENT_AD_SHOW = "ad_show";
    public static final String EVENT_AD_CLICK = "ad_click";
    public static final String EVENT_AD_CLOSE = "ad_close";
    public static final String EVENT_AD_REWARDED = "ad_rewarded";
    public static final String EVENT_AD_COMPLETE = "ad_complete";

    private static final EventManager INSTANCE = new EventManager();
    /**
     * Keyed by event name and guarded by this, so each name has only one open start. Starting
     * "pay" twice keeps the second start, and the first start time is lost.
     */
    private final Map<String, Event> started = new HashMap<>();

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void startEvent(String name, String detail) {
        Event event = new Event();
        event.name = name;
        event.start_detail = detail;
        event.start_time = String.valueOf(System.currentTimeMillis());
        synchronized (this) {
            started.put(name, event);
        }
        NetworkApi.getInstance().event(event).enqueue(new LogServerCallback() {
            @Override
            public void onSuccess(Object data, String msg) {
            }
        });
    }

    public void endEvent(String name, boolean ok, String detail) {
        endEvent(name, ok, detail, null);
    }

    /** Reports the event; the callback gets the server's answer to the report. */
    public void endEvent(String name, boolean ok, String detail, BaseServerCallback callback) {
        Event event;
        synchronized (this) {
            // Removing the entry lets the same name start again. Ending a name twice sends a
            // second report without its start fields.
            event = started.remove(name);
        }
        // An end without a matching start still reports, with only the name, status, detail and
        // end time. The start fields stay null.
        if (event == null) {
            event = new Event();
            event.name = name;
        }
        event.status = ok ? "1" : "0";
        event.detail = detail;
        event.end_time = String.valueOf(System.currentTimeMillis());
        // The caller's callback, when given, receives the server's answer. Otherwise errors are
        // discarded.
        NetworkApi.getInstance().event(event).enqueue(callback != null ? callback : new LogServerCallback() {
            @Override
            public void onSuccess(Object data, String msg) {
            }
        });
    }
}

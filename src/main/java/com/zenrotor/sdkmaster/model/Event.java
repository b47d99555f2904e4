/*
 * One event report. startEvent fills the start fields and endEvent fills the others.
 */
package com.zenrotor.sdkmaster.model;

/** An event report, sent as "event-*" params; status "1" = ok, "0" = failed. */
public class Event {
    public String name;
    public String start_detail;
    public String start_time;
    public String end_time;
    public String status;
    public String detail;
}

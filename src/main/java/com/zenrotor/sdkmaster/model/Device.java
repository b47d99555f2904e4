/*
 * Holds the device facts sent as device-prefixed params. Every field is a String, so numbers and
 * flags such as disk space, open time and root state travel as text.
 */
package com.zenrotor.sdkmaster.model;

/** Request params "device-*". */
public class Device {
    public String device_id;
    public String imei;
    public String oaid;
    public String idfv;
    public String mac;
    public String ip;
    public String brand;
    public String model;
    public String os;
    public String os_version;
    public String screen;
    public String net;
    public String imsi;
    public String userua;
    public String disk_space;
    public String open_time;
    public String is_charge;
    public String screen_luminance;
    public String has_sim;
    public String is_break;
}

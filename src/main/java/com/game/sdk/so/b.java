package com.game.sdk.so;

/** Names of the settings in zenrotor_sdk.properties, and the server host ("host:port") in use. */
public class b {
    public static String b;
    public static final String l = "game_id";
    public static final String w = "dyxxb";
    public static final String x = "tencent_app_id";
    public static final String y = "gravity_access_token";
}

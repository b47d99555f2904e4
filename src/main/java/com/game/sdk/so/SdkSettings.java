/*
 * Holds the setting key names as constants and the host that loadSettings copies from ws_host,
 * empty when unset.
 */
package com.game.sdk.so;

/** Names of the settings in zenrotor_sdk.properties, and the server host ("host:port") in use. */
public class SdkSettings {
    public static String wsHost;
    public static final String GAME_ID = "game_id";
    public static final String DYXXB = "dyxxb";
    public static final String TENCENT_APP_ID = "tencent_app_id";
    public static final String GRAVITY_ACCESS_TOKEN = "gravity_access_token";
}

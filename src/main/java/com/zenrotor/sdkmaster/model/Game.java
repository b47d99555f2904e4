/*
 * The game's package, versions and SDK version, sent as game-prefixed params.
 */
package com.zenrotor.sdkmaster.model;

/** Request params "game-*". */
public class Game {
    public String pkg_name;
    public String app_ver;
    public String h_ver;
    public String sdk_ver;
}

/*
 * Static fields shared across the process. They are assigned and read elsewhere without
 * synchronization and are null until set.
 */
package com.zenrotor.sdkmaster;

import java.util.List;

/** Process-wide SDK state shared by the manager, the request params and the web bridge. */
public class SdkConstant {
    public static final String SDK_VER = "1.1.15";
    public static String userToken;
    public static List<String> thirdLoginInfoList;
    public static String GAME_ROLE_INFO_JSON;
}

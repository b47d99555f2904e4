/*
 * Plain static booleans that start false and are read and written directly, with no locking.
 */
package com.zenrotor.gamesdk;

/** Flags the manager and the web bridge set while logging in and switching accounts. */
public class SdkConfig {
    public static boolean HAS_CAN_FLAG;
    public static boolean HAS_CHANGE_AC;
    public static boolean HAS_CHANGE_ACCOUNT;
}

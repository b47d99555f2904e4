package com.game.sdk;

/** The SDK settings in use: app id, client id and key, agent channel and sub channel, RSA public key. */
public class SdkNativeConstant {
    public static String a;
    public static String b;
    public static String c;
    public static String f;
    public static String g;
    public static String p;
}

/*
 * Process-wide static fields, null until a settings load writes them, read directly by other code.
 */
package com.game.sdk;

/** The SDK settings in use: app id, client id and key, agent channel and sub channel, RSA public key. */
public class SdkNativeConstant {
    public static String appId;
    public static String clientId;
    public static String clientKey;
    public static String agentCh;
    public static String agentSubCh;
    public static String rsaPublicKey;
}

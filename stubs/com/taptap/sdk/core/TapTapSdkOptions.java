// Stand-in for the TapTap SDK's start-up options (com.taptap.sdk.core).
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    private final String clientId, clientToken;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }

    /**
     * Ignored here, whereas the TapTap SDK turns its log output on or off with it.
     */
    public void setEnableLog(boolean enableLog) { }

    public String getClientId() { return clientId; }

    public String getClientToken() { return clientToken; }
}

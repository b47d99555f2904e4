// Stand-in for the TapTap SDK's start-up options (com.taptap.sdk.core).
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    private final String clientId, clientToken;
    private final int region;
    private boolean enableLog;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public void setEnableLog(boolean enableLog) { this.enableLog = enableLog; }

    public boolean getEnableLog() { return enableLog; }

    public String getClientId() { return clientId; }

    public String getClientToken() { return clientToken; }

    public int getRegion() { return region; }
}

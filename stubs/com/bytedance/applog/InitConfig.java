// Stand-in for the ByteDance AppLog attribution SDK's init config (com.bytedance.applog).
package com.bytedance.applog;

public class InitConfig {
    private final String aid;
    private final String channel;
    private boolean autoStart;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public String getAid() { return aid; }

    public String getChannel() { return channel; }

    public boolean isAutoStart() { return autoStart; }

    /**
     * These setters ignore their argument here; AppLog's InitConfig keeps each option.
     */
    public void setUriConfig(int uriConfig) { }

    public void setEnablePlay(boolean enable) { }

    public void setAbEnable(boolean enable) { }

    public void setAutoStart(boolean enable) { this.autoStart = enable; }

    public void setImeiEnable(boolean enable) { }

    public void setAutoTrackEnabled(boolean enable) { }

    public void setLogEnable(boolean enable) { }
}

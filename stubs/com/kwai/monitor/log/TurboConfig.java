// Stand-in for the Kuaishou attribution SDK's config (com.kwai.monitor.log.TurboConfig).
package com.kwai.monitor.log;

import android.content.Context;

public class TurboConfig {
    private final String appId, appName, appChannel;
    private final OAIDProxy oaidProxy;

    private TurboConfig(TurboConfigBuilder b) {
        appId = b.appId;
        appName = b.appName;
        appChannel = b.appChannel;
        oaidProxy = b.oaidProxy;
    }

    public String getAppId() { return appId; }

    public String getAppName() { return appName; }

    public String getAppChannel() { return appChannel; }

    public OAIDProxy getOAIDProxy() { return oaidProxy; }

    public static class TurboConfigBuilder {
        private String appId, appName, appChannel;
        private OAIDProxy oaidProxy;

        public static TurboConfigBuilder create(Context context) {
            return new TurboConfigBuilder();
        }

        public TurboConfigBuilder setAppId(String appId) { this.appId = appId; return this; }

        public TurboConfigBuilder setAppName(String appName) { this.appName = appName; return this; }

        public TurboConfigBuilder setAppChannel(String appChannel) { this.appChannel = appChannel; return this; }

        public TurboConfigBuilder setOAIDProxy(OAIDProxy proxy) { this.oaidProxy = proxy; return this; }

        /**
         * The flag is ignored in this stub, while the real builder uses it to turn on debug mode.
         */
        public TurboConfigBuilder setEnableDebug(boolean enable) { return this; }

        public TurboConfig build() { return new TurboConfig(this); }
    }
}

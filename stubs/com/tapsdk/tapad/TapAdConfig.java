// Stand-in for the TapAd core SDK's start-up settings.
package com.tapsdk.tapad;

public final class TapAdConfig {
    public long mediaId;
    public String mediaName, mediaKey, mediaVersion, tapClientId, gameChannel;
    public boolean debug;
    public TapAdCustomController customController;

    public static final class Builder {
        private final TapAdConfig c = new TapAdConfig();

        public Builder withMediaId(long v) { c.mediaId = v; return this; }
        public Builder withMediaName(String v) { c.mediaName = v; return this; }
        public Builder withMediaKey(String v) { c.mediaKey = v; return this; }
        public Builder withMediaVersion(String v) { c.mediaVersion = v; return this; }
        public Builder withTapClientId(String v) { c.tapClientId = v; return this; }
        public Builder enableDebug(boolean v) { c.debug = v; return this; }
        public Builder withGameChannel(String v) { c.gameChannel = v; return this; }
        public Builder withCustomController(TapAdCustomController v) { c.customController = v; return this; }
        public TapAdConfig build() { return c; }
    }
}

// Stand-in for the GDT ad SDK's video playback options.
package com.qq.e.ads.cfg;

public class VideoOption {
    public boolean autoPlayMuted, needCoverImage, needProgressBar, enableUserControl;
    public int autoPlayPolicy;

    public static final class Builder {
        private final VideoOption o = new VideoOption();

        public Builder setAutoPlayMuted(boolean v) { o.autoPlayMuted = v; return this; }

        public Builder setAutoPlayPolicy(int v) { o.autoPlayPolicy = v; return this; }

        public Builder setNeedCoverImage(boolean v) { o.needCoverImage = v; return this; }

        public Builder setNeedProgressBar(boolean v) { o.needProgressBar = v; return this; }

        public Builder setEnableUserControl(boolean v) { o.enableUserControl = v; return this; }

        public VideoOption build() { return o; }
    }
}

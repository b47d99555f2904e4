/*
 * Holds init parameters in final fields copied from a Builder; the constructor is package-private,
 * so other code gets a config only through build. Unset builder fields stay zero, null and false.
 * initTimeoutMs is the one mutable field and is not in the builder, so it is changed on the built
 * config.
 */
package com.tapsdk.tapad.group;

/**
 * 初始化参数，用 {@link Builder} 创建
 */
public class DirichletAdConfig {
    public final long mMediaId;
    public final String mMediaName;
    public final String mMediaKey;
    public final boolean mIsDebug;
    public final DirichletAdCustomController mCustomController;
    /** How long init may take before it is reported as failed. */
    public long initTimeoutMs = 10_000L;

    DirichletAdConfig(Builder builder) {
        mMediaId = builder.mediaId;
        mMediaName = builder.mediaName;
        mMediaKey = builder.mediaKey;
        mIsDebug = builder.debug;
        mCustomController = builder.customController;
    }

    public static class Builder {
        private long mediaId;
        private String mediaName;
        private String mediaKey;
        private boolean debug;
        private DirichletAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        /**
         * Each build makes a new config from the current values, so one builder can produce
         * several configs.
         */
        public DirichletAdConfig build() {
            return new DirichletAdConfig(this);
        }
    }
}

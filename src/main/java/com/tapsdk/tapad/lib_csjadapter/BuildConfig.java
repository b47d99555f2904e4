package com.tapsdk.tapad.lib_csjadapter;

/** Build marker the core looks up by name to find this adapter and its version. */
public final class BuildConfig {
    public static final String VERSION_NAME = "5.3.0.4";

    private BuildConfig() {
    }
}

/*
 * The core calls initialize with the built config, and reports single setting changes through
 * updateGlobalSettings with a key and value.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/**
 * Entry point of a network adapter, made by class name with its public no-arg constructor.
 */
public interface AdapterInitializer {
    void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback);

    void updateGlobalSettings(AdapterInitConfig config, String key, String value);
}

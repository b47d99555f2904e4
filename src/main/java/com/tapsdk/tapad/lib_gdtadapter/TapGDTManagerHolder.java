/*
 * Starts the GDT SDK with the configured media id and records the outcome in initSuccess, which
 * the GDT native feed loader checks before loading. A failed start clears the flag and passes -1
 * and the exception message to the callback.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.comm.managers.GDTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.UnpinnedAdapterHolder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The GDT adapter: starts the GDT SDK with GDT's app id from the settings. It pins no partner
 * version.
 */
public class TapGDTManagerHolder extends UnpinnedAdapterHolder {
    // init状态，加载前检查
    static final AtomicBoolean initSuccess = new AtomicBoolean(false);

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        // initWithoutStart registers the app id, then start begins the SDK; success or failure
        // comes back only through the listener.
        GDTAdSdk.initWithoutStart(context, config.getMediaId());
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                initSuccess.set(true);
                callback.onSuccess();
            }

            @Override
            public void onStartFailed(Exception e) {
                initSuccess.set(false);
                // String.valueOf turns a null message into the text "null" instead of passing null
                // on.
                callback.onFailure(-1, String.valueOf(e.getMessage()));
            }
        });
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String key, String value) {
        // GDT takes no global settings after start.
    }
}

/*
 * Adapter entry point that loads splash sessions and reports through the callback.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterSplashLoader {
    void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback);
}

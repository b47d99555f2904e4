/*
 * Adapter entry point that loads self-rendered feed sessions and reports through the callback.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterNativeFeedLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback);
}

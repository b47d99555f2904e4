/*
 * Loads banner sessions for a request and reports them through the callback.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterBannerLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterBannerSession> callback);
}

/*
 * Keeps one device GUID: the first init reads it from the private preferences file or creates and
 * saves a random UUID, and later calls return at once.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The device GUID: made once, then kept in the SDK's preferences. */
public enum GUIDHelper {
    INSTANCE;

    private volatile String guid;

    public synchronized void init(Context context) {
        // The synchronized method plus this check means concurrent first calls create only one id.
        if (guid != null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("dirichlet_sdk", Context.MODE_PRIVATE);
        String stored = preferences.getString("guid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, while the in-memory guid is set right after.
            preferences.edit().putString("guid", stored).apply();
        }
        guid = stored;
    }
}

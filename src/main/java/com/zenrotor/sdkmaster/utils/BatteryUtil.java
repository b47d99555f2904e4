/*
 * Answers whether the device is charging through one shared instance; the check registers no real
 * receiver, so there is nothing to unregister.
 */
package com.zenrotor.sdkmaster.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtil {
    private static final BatteryUtil INSTANCE = new BatteryUtil();

    public static BatteryUtil getInstance() {
        return INSTANCE;
    }

    /** True while the device is charging or full, read from the sticky battery broadcast. */
    public boolean getChargeState(Context context) {
        // With a null receiver this only returns the sticky ACTION_BATTERY_CHANGED intent, or null
        // when there is none yet, which is read as not charging.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return false;
        // The status is -1 when the extra is missing, which counts as not charging.
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}

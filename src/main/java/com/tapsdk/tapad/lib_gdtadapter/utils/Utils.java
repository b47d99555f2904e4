/*
 * Packs bidding results into the key-value maps for GDT's win and loss notifications. Each call
 * returns a new mutable map, and prices are boxed as Long.
 */
package com.tapsdk.tapad.lib_gdtadapter.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the bidding result maps the GDT ad takes in sendWinNotification/sendLossNotification.
 */
public class Utils {

    public static Map<String, Object> getWinMap(long winPrice, long claimedSecPrice) {
        Map<String, Object> map = new HashMap<>();
        map.put("expectCostPrice", winPrice);
        map.put("highestLossPrice", claimedSecPrice);
        return map;
    }

    public static Map<String, Object> getLossMap(long winPrice, String lossType, String reason) {
        Map<String, Object> map = new HashMap<>();
        // The loss map carries the winning price under winPrice, lossType under lossReason and
        // reason under adnId.
        map.put("winPrice", winPrice);
        map.put("lossReason", lossType);
        map.put("adnId", reason);
        return map;
    }
}

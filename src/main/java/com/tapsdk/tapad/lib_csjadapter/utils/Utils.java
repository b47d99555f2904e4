/*
 * Static helpers that read values out of TTAdSdk objects by reflection and return a neutral
 * default, 0 or an empty string, when nothing usable is found.
 */
package com.tapsdk.tapad.lib_csjadapter.utils;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTClientBidding;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class Utils {

    /**
     * Calls getMediaExtraInfo reflectively and reads its "price" entry. A Number is truncated to a
     * long, so 12.9 gives 12, and a numeric String is parsed. Any other type, a missing method or
     * an unparsable string gives 0.
     */
    public static long getCSJPrice(TTClientBidding clientBidding) {
        long uploadPrice = 0;
        try {
            Method getMediaExtraInfo = clientBidding.getClass().getMethod("getMediaExtraInfo");
            Object returnValue = getMediaExtraInfo.invoke(clientBidding);
            if (!(returnValue instanceof Map)) {
                return 0;
            }
            Object priceObject = ((Map<?, ?>) returnValue).get("price");
            if (priceObject instanceof Number) {
                uploadPrice = ((Number) priceObject).longValue();
            } else if (priceObject instanceof String) {
                uploadPrice = Long.parseLong((String) priceObject);
            }
        } catch (Exception e) {
            // Ignore
        }

        return uploadPrice;
    }

    // 通过反射读取穿山甲SDK中已有的TTAdConfig的appId
    public static String getAppId() {
        // Reads every declared field of TTAdSdk as a static field and returns the app id of the
        // first one holding a TTAdConfig; non-static or unreadable fields throw and are skipped.
        Field[] fields = TTAdSdk.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object o = field.get(null);
                if (o instanceof TTAdConfig) {
                    return ((TTAdConfig) o).getAppId();
                }
            } catch (Exception ignore) {
            }
        }
        return "";
    }
}

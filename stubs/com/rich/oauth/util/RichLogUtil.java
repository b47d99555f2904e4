// Stand-in for the carrier auth SDK's logger.
package com.rich.oauth.util;

import android.util.Log;

public class RichLogUtil {
    public static void e(String msg) {
        Log.e("RichAuth", String.valueOf(msg));
    }
}

/*
 * One init call, from any Context, sets logging for the whole process; only the application
 * context is used, so a caller's Activity or Service never reaches the util library.
 */
package com.zenrotor.sdkmaster.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

/**
 * Sets up the SDK's logging once the Application exists: binds the util library to the
 * application and turns console logs on for debuggable builds only.
 */
public class Logger {

    public static final String TAG = "ZenroTorSDK";

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        Utils.init((Application) app);
        // FLAG_DEBUGGABLE is one bit of ApplicationInfo.flags; masking it gives true only for
        // debuggable builds, so release builds print nothing to the console.
        boolean debuggable = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        LogUtils.getConfig().setGlobalTag(TAG).setLogSwitch(debuggable).setLog2FileSwitch(false);
    }
}

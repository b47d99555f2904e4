/*
 * Thin forwarders to android.util.Log with the same tag and level; String.valueOf turns a null
 * message into the text "null" instead of passing null on.
 */
package com.zenrotor.sdkmaster.utils;

import android.util.Log;

/** The SDK's log calls, on android.util.Log. */
public class LogX {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}

/*
 * Builds a warning that an ad network's SDK version differs from the expected one, and optionally
 * shows it as a long toast on the main thread.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tapsdk.tapad.group.AdNetworkType;

final class AdnVersionMismatchNotifier {

    private AdnVersionMismatchNotifier() {
    }

    /**
     * A null network type or an empty name falls back to a generic label; both versions go through
     * display.
     */
    public static String message(AdNetworkType networkType,
                                  String expectedVersion,
                                  String actualVersion) {
        String adnName = networkType == null || networkType.getName().isEmpty()
                ? "第三方 ADN"
                : networkType.getName();
        return adnName
                + " SDK 版本与预期版本不一致，当前版本："
                + display(actualVersion)
                + "，预期版本："
                + display(expectedVersion)
                + "。将继续初始化，请尽快接入预期版本。";
    }

    /**
     * The message is built before the checks, but nothing is shown when showToast is false or the
     * context is null. On the main thread the toast is shown at once; from any other thread it is
     * posted to a main-looper Handler.
     */
    public static void notify(Context context,
                              AdNetworkType networkType,
                              String expectedVersion,
                              String actualVersion,
                              boolean showToast) {
        String message = message(networkType, expectedVersion, actualVersion);

        if (!showToast || context == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }

        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            return;
        }

        final Context toastContext = applicationContext;
        Runnable showTask = () -> Toast.makeText(
                toastContext,
                message,
                Toast.LENGTH_LONG
        ).show();

        if (Looper.myLooper() == mainLooper) {
            showTask.run();
        } else {
            new Handler(mainLooper).post(showTask);
        }
    }

    /**
     * Trims the value; a null or blank value becomes a fixed placeholder text.
     */
    private static String display(String value) {
        return value == null || value.trim().isEmpty() ? "未知" : value.trim();
    }
}

// Stand-in for the GDT ad SDK's entry point: keeps the app id and starts (answering on the main
// thread: success when an app id was given).
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class GDTAdSdk {
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile String appId;
    private static volatile boolean started;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    private GDTAdSdk() {
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        String id = appId;
        MAIN.post(() -> {
            started = !TextUtils.isEmpty(id);
            if (started) listener.onStartSuccess();
            else listener.onStartFailed(new IllegalStateException("app id is empty"));
        });
    }

    public static boolean isInitSuccess() {
        return started;
    }
}

/*
 * Starts the SDK. It validates the arguments and prepares the app context and process bridge on
 * the caller's thread, then runs GUID and mediation setup on the IO executor. Every init result
 * goes through a guard built around the listener, which receives the configured timeout and a
 * main-looper timer. The listener is wrapped so its callbacks are posted to the main thread.
 */
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.group.ads.RewardCapsuleProcessBridge;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.internal.utils.GUIDHelper;

public final class DirichletSdk {
    private DirichletSdk() {

    }

    public static void init(final Context context, DirichletAdConfig initConfig, final InitListener initListener) {
        // Set before validation, so debug diagnostics are on even when the arguments are rejected.
        if (initConfig != null) {
            SdkDiagnostics.setEnabled(initConfig.mIsDebug);
        }

        // A null listener stays null, so checkArgs skips its callbacks.
        final InitListener wrappedInitListener = onMainThread(initListener);

        if (!DirichletAdManager.get().checkArgs(context, initConfig, wrappedInitListener)) {
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        // initConfig is known to be non-null here because checkArgs returned true.
        final InitCallbackGuard guard = new InitCallbackGuard(wrappedInitListener, initConfig.initTimeoutMs, new InitCallbackGuard.Timer() {
            @Override
            public void schedule(Runnable runnable, long timeoutMs) {
                handler.postDelayed(runnable, timeoutMs);
            }

            @Override
            public void cancel(Runnable runnable) {
                handler.removeCallbacks(runnable);
            }

            @Override
            public long now() {
                // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                // changes.
                return SystemClock.elapsedRealtime();
            }
        });

        AppContextHolder.init(context);
        // If the holder still has no context after init, the failure goes through the guard and no
        // setup starts.
        if (AppContextHolder.appContext == null) {
            guard.onInitFail(-1, "请使用 application context 初始化");
            return;
        }

        final Context appContext = AppContextHolder.appContext;

        RewardCapsuleProcessBridge.getInstance().init(appContext);

        boolean accepted = AsyncExecutor.tryExecuteIO(() -> {
            // Called first inside the task, before any setup work, so the guard learns that the IO
            // phase began.
            guard.ioStarted();
            try {
                GUIDHelper.INSTANCE.init(appContext);
                MediationCompositionRoot.getInstance().init(appContext, initConfig, guard);
            } catch (Throwable throwable) {
                guard.onInitFail(-1, "SDK 初始化失败");
            }
        });

        // A refused task never runs, so this is the only place its failure is reported.
        if (!accepted) {
            guard.onInitFail(-1, "SDK 初始化任务繁忙");
        }
    }

    /**
     * Each callback is posted with runOnMain, so delegate methods run on the main thread whichever
     * thread reports.
     */
    private static InitListener onMainThread(final InitListener delegate) {
        if (delegate == null) {
            return null;
        }
        return new InitListener() {
            @Override
            public void onInitSuccess() {
                AsyncExecutor.runOnMain(delegate::onInitSuccess);
            }

            @Override
            public void onInitFail(int code, String message) {
                AsyncExecutor.runOnMain(() -> delegate.onInitFail(code, message));
            }
        };
    }

    /**
     * 当前广告 SDK 的版本号
     */
    public static int getVersion() {
        return 50300004;
    }

    /**
     * 获取广告 SDK 版本名
     */
    public static String getVersionName() {
        return "5.3.0.4";
    }

    /**
     * 配置第 3 方广告渠道参数
     *
     * @param key   第 3 方平台参数键
     * @param value 第 3 方平台参数值
     */
    public static void putMediaGlobalSettings(String key, String value) {
        MediationCompositionRoot.getInstance().putMediaGlobalSettings(key, value);
    }

    public interface InitListener {
        /**
         * 初始化成功
         */
        void onInitSuccess();

        /**
         * 初始化失败
         *
         * @param code    错误码
         * @param message 错误信息
         */
        void onInitFail(int code, String message);
    }
}

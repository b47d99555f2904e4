/*
 * Acts as the process-wide entry point that validates init arguments, hands out one
 * DirichletAdNative per Context and forwards permission requests. The holder class creates the
 * singleton lazily, and createAdNative is synchronized so that concurrent callers sharing a
 * Context get the same instance.
 */
package com.tapsdk.tapad.group;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * 获取广告实例
 */
public final class DirichletAdManager {
    /**
     * Keys are weak, so an entry is removed once its Context has been garbage collected.
     */
    private final WeakHashMap<Context, DirichletAdNative> adNativeMap;

    private DirichletAdManager() {
        adNativeMap = new WeakHashMap<>();
    }

    public static DirichletAdManager get() {
        return DirichletAdManagerHolder.HOLDER;
    }

    /**
     * 校验初始化参数，合法返回 true，否则回调失败并返回 false
     */
    public boolean checkArgs(Context context, DirichletAdConfig initConfig, DirichletSdk.InitListener initListener) {
        // The checks run in order and stop at the first failure, so at most one onInitFail is
        // sent; with a null listener the method still returns false.
        if (!(context instanceof Application)) {
            if (initListener != null) {
                initListener.onInitFail(-1, "context 不合法，请输入 Application");
            }

            return false;
        }

        if (initConfig == null) {
            if (initListener != null) {
                initListener.onInitFail(-1, "config 不能为空");
            }
            return false;
        }

        // Rejects a null or empty key and any key whose length is not exactly 64.
        if (TextUtils.isEmpty(initConfig.mMediaKey) || initConfig.mMediaKey.length() != 64) {
            if (initListener != null) {
                initListener.onInitFail(-1, "mediaKey 不合法");
            }

            return false;
        }

        return true;
    }

    /**
     * 获取 {@link DirichletAdNative}
     *
     * @param context 上下文
     */
    public synchronized DirichletAdNative createAdNative(Context context) {
        if (context == null) {
            throw new RuntimeException("请传入合法的 context");
        }

        // A second call with the same Context returns the cached instance instead of building a
        // new one.
        if (adNativeMap.containsKey(context)) {
            return adNativeMap.get(context);
        }

        DirichletAdNativeImpl tapAdNative = new DirichletAdNativeImpl(context);
        adNativeMap.put(context, tapAdNative);

        return tapAdNative;
    }

    /**
     * 动态申请 Manifest 里面允许的权限
     *
     * @param context ctx
     */
    public void requestPermissionIfNecessary(Context context) {
        try {
            Class<?> tapClass = TapTapADNManagerHolder.class;
            // The method is looked up reflectively and invoked with a null receiver, as a static
            // method; if it is missing or throws, the error is swallowed and nothing happens.
            Method requestPermissionIfNecessary = tapClass.getMethod("requestPermissionIfNecessary", Context.class);
            requestPermissionIfNecessary.invoke(null, context);
        } catch (Throwable throwable) {
            // do nothing
        }
    }

    public static final class DirichletAdManagerHolder {
        private static final DirichletAdManager HOLDER = new DirichletAdManager();

        private DirichletAdManagerHolder() {
        }
    }
}

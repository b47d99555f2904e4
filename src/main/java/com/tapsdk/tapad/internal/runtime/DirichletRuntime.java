package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The mediation runtime: one queue thread on which all load results and Core calls run, the
 * registry of ad surfaces Core draws into, and the loading of Core bundles from the assets.
 */
public final class DirichletRuntime {
    private static final DirichletRuntime INSTANCE = new DirichletRuntime();
    private final ExecutorService queue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dirichlet_runtime");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, Surface> surfaces = new ConcurrentHashMap<>();
    private volatile Context appContext;

    private DirichletRuntime() {
    }

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    void attach(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
    }

    /** Ready once attached to the app and while its queue runs. */
    public boolean isReady() {
        return appContext != null && !queue.isShutdown();
    }

    /** False when the task was not queued. */
    public boolean runOnRuntimeQueue(Runnable task) {
        if (task == null) {
            return false;
        }
        try {
            queue.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public void registerAdSurface(int instanceId, WasmModule module, AdCallbackListener listener, Object host) {
        registerAdSurface(instanceId, module, listener, host, null);
    }

    /** host is the presenter Core lays its surface out through; activity, once known, where it shows. */
    public void registerAdSurface(int instanceId, WasmModule module, AdCallbackListener listener, Object host,
                                  Activity activity) {
        surfaces.put(instanceId, new Surface(module, listener, host, activity));
    }

    void unregisterAdSurface(int instanceId) {
        surfaces.remove(instanceId);
    }

    public void triggerResume(int instanceId) {
        Surface surface = surfaces.get(instanceId);
        if (surface != null) {
            surface.paused = false;
        }
    }

    public void triggerPause(int instanceId) {
        Surface surface = surfaces.get(instanceId);
        if (surface != null) {
            surface.paused = true;
        }
    }

    /**
     * Reads bundle's module from the assets at path on the runtime queue. This build carries no
     * Wasm engine, so a bundle that is present is still reported as not loadable.
     */
    public void loadModuleFromBundle(String name, String path, String bundle, ModuleLoadCallback callback) {
        Context context = appContext;
        boolean queued = context != null && runOnRuntimeQueue(() -> {
            try (InputStream in = context.getAssets().open(path)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                callback.onError(new IllegalStateException("no Wasm engine for module " + name + " of bundle "
                        + bundle + " (" + bytes.size() + " bytes)"));
            } catch (Exception e) {
                callback.onError(e);
            }
        });
        if (!queued) {
            callback.onError(new IllegalStateException("runtime is not ready"));
        }
    }

    public interface ModuleLoadCallback {
        void onSuccess(WasmModule module);

        void onError(Exception e);
    }

    private static final class Surface {
        final WasmModule module;
        final AdCallbackListener listener;
        final Object host;
        final WeakReference<Activity> activity;
        volatile boolean paused;

        Surface(WasmModule module, AdCallbackListener listener, Object host, Activity activity) {
            this.module = module;
            this.listener = listener;
            this.host = host;
            this.activity = new WeakReference<>(activity);
        }
    }
}

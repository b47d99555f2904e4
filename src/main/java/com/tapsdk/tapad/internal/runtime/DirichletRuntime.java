/*
 * A process-wide singleton that owns one daemon thread running queued tasks one at a time in
 * submission order. attach records the application context once; isReady and loadModuleFromBundle
 * depend on that having happened. Module loading opens the asset on the runtime thread, but every
 * path ends in onError. The surface and lifecycle methods have empty bodies.
 */
package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The mediation runtime: one queue thread on which all load results and Core calls run, and the
 * loading of Core bundles from the assets.
 */
public final class DirichletRuntime {
    private static final DirichletRuntime INSTANCE = new DirichletRuntime();
    /**
     * A single thread, so queued tasks never overlap and run in the order they were queued.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dirichlet_runtime");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Context appContext;

    private DirichletRuntime() {
    }

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    void attach(Context context) {
        if (context != null && appContext == null) {
            // The first non-null context wins and later calls are ignored; when
            // getApplicationContext returns null, the given context itself is kept.
            appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
    }

    /** Ready once attached to the app and while its queue runs. */
    public boolean isReady() {
        // False before attach, and false once the executor has been shut down.
        return appContext != null && !queue.isShutdown();
    }

    /** False when the task was not queued. */
    public boolean runOnRuntimeQueue(Runnable task) {
        try {
            queue.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    // No engine runs Core here, so nothing draws into a registered surface or pauses it.
    public void registerAdSurface(int instanceId, WasmModule module, AdCallbackListener listener, Object host) {
    }

    public void registerAdSurface(int instanceId, WasmModule module, AdCallbackListener listener, Object host,
                                  Activity activity) {
    }

    public void triggerResume(int instanceId) {
    }

    public void triggerPause(int instanceId) {
    }

    /** Opens the module at path in the assets on the runtime queue; with no Wasm engine even a present one reports an error. */
    public void loadModuleFromBundle(String name, String path, String bundle, ModuleLoadCallback callback) {
        // The volatile field is read once, so the null check and the queued task use the same
        // context.
        Context context = appContext;
        // Short-circuits: without a context nothing is queued and queued stays false.
        boolean queued = context != null && runOnRuntimeQueue(() -> {
            // Opening the asset only surfaces a missing or unreadable file as its own exception;
            // either way the callback runs on the runtime thread and onSuccess is never called.
            try (InputStream in = context.getAssets().open(path)) {
                callback.onError(new IllegalStateException("no Wasm engine for module " + name + " of bundle " + bundle));
            } catch (Exception e) {
                callback.onError(e);
            }
        });
        if (!queued) {
            // Reported synchronously on the caller's thread, before loadModuleFromBundle returns.
            callback.onError(new IllegalStateException("runtime is not ready"));
        }
    }

    public interface ModuleLoadCallback {
        void onSuccess(WasmModule module);

        void onError(Exception e);
    }
}

/*
 * Gives each ad a process-unique id, starting at 1, tied to its WasmModule. The static LIVE map
 * keeps every created instance strongly reachable while callers only get a WeakReference, so an
 * instance lives until dispose takes it out of the map.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One ad's instance inside a Core module. Callers hold it weakly; the live registry holds it
 * until dispose.
 */
public final class WasmAdInstance {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, WasmAdInstance> LIVE = new ConcurrentHashMap<>();
    private final int id;
    private final WasmModule module;
    private final AtomicBoolean disposed = new AtomicBoolean();

    private WasmAdInstance(int id, WasmModule module) {
        this.id = id;
        this.module = module;
    }

    public static WeakReference<WasmAdInstance> create(WasmModule module, AdCallbackListener listener) {
        if (module == null || listener == null) {
            // Null inputs yield an empty reference, which callers must check before use.
            return new WeakReference<>(null);
        }
        WasmAdInstance instance = new WasmAdInstance(NEXT_ID.getAndIncrement(), module);
        LIVE.put(instance.id, instance);
        return new WeakReference<>(instance);
    }

    public int instanceId() {
        return id;
    }

    public WasmModule module() {
        return module;
    }

    public boolean isDisposed() {
        return disposed.get();
    }

    public void dispose() {
        // compareAndSet makes dispose idempotent, so the entry is removed once even when several
        // threads call it.
        if (disposed.compareAndSet(false, true)) {
            LIVE.remove(id);
        }
    }
}

/*
 * Runs IO work on a small daemon thread pool and posts work to the main thread. The pool has four
 * threads and a queue of 128 tasks. Beyond that, execute throws, and tryExecuteIO reports false
 * instead of passing the exception on.
 */
package com.tapsdk.tapad.internal.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's IO pool (bounded, so a flood of tasks is refused) and the main-thread hand-off. */
public final class AsyncExecutor {
    private static final AtomicInteger THREAD_NO = new AtomicInteger();
    /**
     * Core and max size are both 4, so the pool never grows past four threads; with all four busy
     * and 128 queued, the next task is refused. Daemon threads do not keep the process alive.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(128), r -> {
        Thread thread = new Thread(r, "dirichlet_io_" + THREAD_NO.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static {
        // Lets even the core threads end after 30 seconds idle, so an unused pool holds no
        // threads.
        IO.allowCoreThreadTimeOut(true);
    }

    private AsyncExecutor() {
    }

    /** Returns false when the pool refuses the task. */
    public static boolean tryExecuteIO(Runnable runnable) {
        try {
            IO.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** Always posted, also when called on the main thread. */
    public static void runOnMain(Runnable runnable) {
        // Posting rather than running inline means the runnable runs only after the current
        // main-thread work returns.
        MAIN.post(runnable);
    }
}

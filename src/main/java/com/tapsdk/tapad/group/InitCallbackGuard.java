/*
 * Wraps an init listener so at most one outcome reaches it, whether that outcome comes from the
 * real init or from the timeout task. The constructor records the start time and schedules the
 * timeout at once. ioStarted stores how long after the start the IO task began, and claim lets
 * only the first outcome through.
 */
package com.tapsdk.tapad.group;

/**
 * Hands the first init outcome to the listener and drops every later one. The timeout is armed
 * when the guard is made; if it fires first, init is reported failed.
 */
public final class InitCallbackGuard implements DirichletSdk.InitListener {
    private final DirichletSdk.InitListener listener;
    private final Timer timer;
    private final long startedAt;
    private final Runnable timeoutTask;
    /**
     * Stays -1 until ioStarted runs. It is volatile so a write from ioStarted is seen by the
     * timeout task even when that task runs on another thread.
     */
    private volatile long ioStartedAt = -1L;
    private boolean reported;

    public InitCallbackGuard(DirichletSdk.InitListener listener, long timeoutMs, Timer timer) {
        this.listener = listener;
        this.timer = timer;
        this.startedAt = timer.now();
        this.timeoutTask = () -> onInitFail(-1, "SDK 初始化超时 (" + timeoutMs + "ms"
                + (ioStartedAt < 0 ? ", 初始化任务未开始" : "") + ")");
        timer.schedule(timeoutTask, timeoutMs);
    }

    /** The IO task has begun; a timeout message says whether it ever did. */
    public void ioStarted() {
        ioStartedAt = timer.now() - startedAt;
    }

    @Override
    public void onInitSuccess() {
        if (claim()) {
            listener.onInitSuccess();
        }
    }

    @Override
    public void onInitFail(int code, String message) {
        if (claim()) {
            listener.onInitFail(code, message);
        }
    }

    /**
     * reported is set under the lock so two concurrent outcomes cannot both pass. The timeout is
     * cancelled outside the lock, and a null listener still uses up the single report.
     */
    private boolean claim() {
        synchronized (this) {
            if (reported) {
                return false;
            }
            reported = true;
        }
        timer.cancel(timeoutTask);
        return listener != null;
    }

    public interface Timer {
        void schedule(Runnable runnable, long timeoutMs);

        void cancel(Runnable runnable);

        long now();
    }
}

/*
 * Catches uncaught exceptions process-wide through a lazily created singleton. init installs it as
 * the default handler and remembers the previous one. On a crash it writes the stack trace of the
 * exception and of each cause to a local log through LocalApi. It then passes the crash on to the
 * previous handler or, if there was none, ends the process with status 0.
 */
package com.zenrotor.gamesdk;

import com.zenrotor.dl.dl.utils.CloseUtils;
import com.zenrotor.sdkjar.util.local.LocalApi;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HuoUnionApplicationExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    private static class SingletonHolder {
        /**
         * The JVM initialises the holder class once, on the first getInstance call, so every
         * caller shares this one instance.
         */
        private static HuoUnionApplicationExceptionHandler instance = new HuoUnionApplicationExceptionHandler();
    }

    public static HuoUnionApplicationExceptionHandler getInstance() {
        return SingletonHolder.instance;
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            // After the top-level trace, each cause is printed again as its own full trace.
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        // 保存错误日志到本地
        LocalApi.getInstance().appendUncaughtExceptionLog(stringWriter.toString());
        CloseUtils.closeIO(printWriter, stringWriter);
        return true;
    }


    public void init() {
        // Saves the previous handler before replacing it, so crashes still reach it. A repeated
        // call (init is retried) keeps it, so this handler is never saved as its own default.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) return;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        handleException(e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            // 杀死进程，退出程序
            System.exit(0);
        }
    }
}

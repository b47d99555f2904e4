/*
 * Reads and writes SDK state that survives restarts through AppPreference, opening a new one for
 * each call. Whether init already ran today is tracked with a flag plus a timestamp:
 * updateLastInitTime should follow each init so that isFirstInitToday stays false for the rest of
 * that day. Uncaught-exception text builds up as one newline-joined string until clearExceptionLog
 * empties it.
 */
package com.zenrotor.sdkjar.util.local;

import com.blankj.utilcode.util.Utils;
import com.zenrotor.sdkjar.util.local.preference.AppPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Local state kept across runs (the last init day, the crash log) in the SDK's AppPreference. */
public class LocalApi {
    private static final String KEY_EXCEPTION_LOG = "pref_uncaught_exception_log";
    private static final String KEY_HAS_INIT = "pref_has_init";
    /**
     * The field is volatile so the double-checked locking below gives other threads a fully built
     * instance.
     */
    private static volatile LocalApi instance;

    private LocalApi() {
    }

    public static LocalApi getInstance() {
        if (instance == null) {
            synchronized (LocalApi.class) {
                if (instance == null) instance = new LocalApi();
            }
        }
        return instance;
    }

    /** True on the first run and when the last init was on an earlier calendar day. */
    public boolean isFirstInitToday() {
        // getLastInitTime() reads as "now" while nothing is stored, so a first run is told apart here.
        AppPreference preference = preference();
        if (!preference.getExtraBoolean(KEY_HAS_INIT)) return true;
        // Compares local calendar days, not 24-hour spans. A last init at 23:59 and a check at
        // 00:01 give different yyyyMMdd strings, so the result is true although only two minutes
        // passed. A new formatter is made on each call because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return !day.format(new Date(preference.getLastInitTime())).equals(day.format(new Date()));
    }

    public void updateLastInitTime() {
        AppPreference preference = preference();
        preference.updateLastInitTime();
        // The flag is set after the time, so isFirstInitToday only trusts getLastInitTime once a
        // real time has been stored.
        preference.setExtraBoolean(KEY_HAS_INIT, true);
    }

    public String getUncaughtExceptionLog() {
        return preference().getExtraStr(KEY_EXCEPTION_LOG);
    }

    public void clearExceptionLog() {
        preference().setExtraStr(KEY_EXCEPTION_LOG, "");
    }

    public void appendUncaughtExceptionLog(String log) {
        // Entries build up, separated by newlines, until clearExceptionLog resets the value to "".
        preference().appendExtraStr(KEY_EXCEPTION_LOG, log, "\n");
    }

    /** Opened on the current application each time, never cached across runs. */
    private AppPreference preference() {
        return new AppPreference(Utils.getApp());
    }
}

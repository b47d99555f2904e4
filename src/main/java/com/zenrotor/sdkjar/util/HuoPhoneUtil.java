/*
 * Gathers device, network and app facts as strings or simple values for request params. Each
 * getter reads from Android system services, Build fields or settings, mostly through the
 * application context that Utils holds, and most turn a null or a thrown failure into "" so
 * callers can put the value straight into a param map. getDeviceId is the only getter with state:
 * it saves the first id it picks in AppPreference, and later calls return that saved id. The other
 * methods do not depend on each other and can be called in any order once the application is
 * registered.
 */
package com.zenrotor.sdkjar.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.blankj.utilcode.util.Utils;
import com.zenrotor.gamesdk.HuoApplication;
import com.zenrotor.sdkjar.util.local.preference.AppPreference;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/** Device and app facts for the request params; "" where the device does not give one. */
@SuppressLint({"HardwareIds", "MissingPermission"})
public class HuoPhoneUtil {

    // Every getter except getLocalMac and getUserUa gets its context here, so the application must
    // already be registered with Utils before any of them runs.
    private static Context app() {
        return Utils.getApp();
    }

    /** A stable id for this install: the Android id, else a random one, kept in AppPreference. */
    public static String getDeviceId() {
        // A new AppPreference is opened on each call. A stored id takes priority, so once saved
        // the id never changes, even if the Android id later differs.
        AppPreference preference = new AppPreference(app());
        String id = preference.getDeviceId();
        if (TextUtils.isEmpty(id)) {
            id = getAndroidID();
            // Used only when there is no Android id: a random UUID with its four dashes removed,
            // so 36 characters become 32 hex characters.
            if (TextUtils.isEmpty(id)) id = UUID.randomUUID().toString().replace("-", "");
            // Saving the id here lets later calls skip both lookups.
            preference.setDeviceId(id);
        }
        return id;
    }

    public static String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission getImei throws a SecurityException, and the catch
            // turns that into "".
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMSI() {
        try {
            TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
            // Same as getIMEI: a null subscriber id or a permission failure both give "".
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOaid() {
        String oaid = HuoApplication.getOaid();
        return oaid == null ? "" : oaid;
    }

    public static String getAndroidID() {
        // A null from Settings becomes "", which getDeviceId treats as having no Android id.
        String id = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getLocalMac(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null manager or MAC gives "", and a failure inside getConnectionInfo is caught
            // below.
            String mac = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getHostIP() {
        try {
            // Returns the first non-loopback IPv4 address, in the order the platform lists the
            // interfaces, so with several networks up the result depends on that order. IPv6
            // addresses are skipped. A null interface list makes Collections.list throw, and the
            // catch below handles that.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when there are no interfaces, only loopback or IPv6 addresses, or an exception.
        return "";
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOS() {
        return "android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    // Width and height in the current orientation, for example "1080x2340" in portrait and
    // "2340x1080" in landscape.
    public static String getResolution() {
        DisplayMetrics dm = app().getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Gives "none" both when there is no active network and when one exists but is not
        // connected.
        if (info == null || !info.isConnected()) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String sub = info.getSubtypeName();
            // On mobile data this reports the subtype name, such as "LTE", or "mobile" when that
            // name is empty. Other types, such as ethernet, report the platform's type name.
            return TextUtils.isEmpty(sub) ? "mobile" : sub;
        }
        return info.getTypeName();
    }

    public static String getUserUa(Context context) {
        try {
            // Throwable is caught, so errors from the WebView lookup fall back as well. The
            // fallback is the http.agent system property, or "" when that is not set.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            String ua = System.getProperty("http.agent");
            return ua == null ? "" : ua;
        }
    }

    /** Free and total bytes of the data partition, "free/total". */
    public static String getDiskState() {
        // This call is not in a try block, so a StatFs failure reaches the caller. A typical
        // result looks like "12345678/64000000000".
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return fs.getAvailableBytes() + "/" + fs.getTotalBytes();
    }

    public static String getGameVersion() {
        try {
            Context context = app();
            // A missing package is caught and gives "". A null versionName is returned as is.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** When the game's process started, in seconds since the epoch. */
    public static long getOpenTime() {
        // elapsedRealtime minus the process start gives how long the process has run, in
        // milliseconds. Subtracting that from the wall clock gives the start instant. Example: now
        // 1,700,000,000,000 ms and 60,000 ms of run time give 1,699,999,940 s. Changing the wall
        // clock shifts the result.
        long sinceStart = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        return (System.currentTimeMillis() - sinceStart) / 1000;
    }

    /** Screen brightness 0-255, -1 when unknown. */
    public static int getBrightness() {
        // Returns -1 when the setting is not there.
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    public static boolean ishasSimCard() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts, so an absent, locked or PIN-waiting card returns false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isDeviceRooted() {
        // Either sign is enough: build tags that contain "test-keys", or an su file in any of the
        // listed directories. The check is for existence only, not whether the file can run.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"}) {
            if (new File(dir + "su").exists()) return true;
        }
        return false;
    }
}

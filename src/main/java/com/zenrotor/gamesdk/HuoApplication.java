/*
 * Subclasses Application to run two startup steps in onCreate and to hold process-wide static OAID
 * state: whether OAID and device IDs are supported, the OAID string and an error code. Static
 * setters write this state from anywhere in the process, and static getters read it back without
 * checking the values.
 */
package com.zenrotor.gamesdk;

import android.app.Application;
import android.content.Context;

import com.zenrotor.sdkmaster.utils.InstallOpenBugFix;
import com.zenrotor.sdkmaster.utils.Logger;

public class HuoApplication extends Application {

    /**
     * Starts as true, so OAID counts as supported until a setter clears it.
     */
    private static boolean isSupportOaid = true;

    private static boolean isSupportDeviceID;
    private static String oaid;

    private static int errorCode;

    /**
     * 取错误码，以String类型返回错误码
     *
     * @return String 错误码
     */
    public static String getErrorCode() {
        // The field defaults to 0, so this returns "0" until the two-argument setter stores a
        // code; a stored 1008 returns "1008".
        return String.valueOf(errorCode);
    }

    public static String getOaid() {
        return oaid;
    }

    public static boolean isSupportDeviceID() {
        return isSupportDeviceID;
    }

    public static boolean isSupportOaid() {
        return isSupportOaid;
    }

    public static void setIsSupportDeviceID(boolean isSupportDeviceID) {
        HuoApplication.isSupportDeviceID = isSupportDeviceID;
    }

    public static void setIsSupportOaid(boolean isSupportOaid) {
        HuoApplication.isSupportOaid = isSupportOaid;
    }

    /**
     * 保存开启 oaid 的错误码
     *
     * @param errorCode 错误码
     */
    public static void setIsSupportOaid(boolean isSupportOaid, int errorCode) {
        HuoApplication.isSupportOaid = isSupportOaid;
        HuoApplication.errorCode = errorCode;
    }

    public static void setOaid(String oaid) {
        HuoApplication.oaid = oaid;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        InstallOpenBugFix.bugFix(this);
        Logger.init(this);
    }
}

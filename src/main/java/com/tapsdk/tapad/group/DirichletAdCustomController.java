package com.tapsdk.tapad.group;

/**
 * 策达开发者可控制功能,可禁用某些方法
 */
public abstract class DirichletAdCustomController {

    /**
     * 位置信息是否可以使用，true 可以使用，false 不可以使用
     */
    public boolean isCanUseLocation() {
        // By default every check allows use, so a subclass overrides only the ones it wants to
        // deny.
        return true;
    }

    /**
     * {@link DirichletAdLocation} 位置信息
     */
    public DirichletAdLocation getDirichletAdLocation() {
        // null means the host app supplies no location.
        return null;
    }

    /**
     * 联网状态信息是否可以使用，true 可以使用，false 不可以使用
     */
    public boolean isCanUseWifiState() {
        return true;
    }

    /**
     * Wi-Fi Mac 地址是否可以使用，true 可以使用，false 不可以使用
     */
    public boolean isCanUseBssid() {
        return true;
    }

    /**
     * Wi-Fi ID 是否可以使用
     */
    public boolean isCanUseSsid() {
        return true;
    }

    /**
     * 写入外部存储权限
     */
    public boolean isCanUseWriteExternal() {
        return true;
    }

    /**
     * 设备信息
     */
    public boolean isCanUsePhoneState() {
        return true;
    }

    /**
     * 设备 Mac 地址
     */
    public boolean isCanUsePhoneMacAddress() {
        return true;
    }

    /**
     * 重力感应
     */
    public boolean isCanUseSensor() {
        return true;
    }

    /**
     * Android ID 是否可以使用
     */
    public boolean isCanUseAndroidId() {
        return true;
    }

    /**
     * 允许获取包内应用，true 可以使用， false 不可以使用
     */
    public boolean alist() {
        return true;
    }

    /**
     * OAID 可以使用
     */
    public boolean isCanUseOaid() {
        return true;
    }

    /**
     * 获取第 3 方传进来的 OAID
     */
    public String getDevOaid() {
        // null means no OAID is supplied. getDevImei follows the same rule for IMEI.
        return null;
    }

    /**
     * 获取第 3 方传进来的 IMEI
     */
    public String getDevImei() {
        return null;
    }

    /**
     * 向策达 SDK 提供用户属性
     *
     * @return 用户属性
     */
    public CustomUser provideCustomUser() {
        // null means no user attributes are supplied.
        return null;
    }
}

/*
 * Read-only contract returning strings that its own comments mark as app name, version, developer
 * info and page links.
 */
package com.tapsdk.tapad.group.ads.entities;

public interface ComplianceInfo {
    String getAdLogIconUrl();

    String getAppName();//app名称

    String getAppVersion();//app版本

    String getDeveloperName();//开发者信息

    String getFunctionDescUrl();//应用功能页面

    String getPermissionUrl();//权限列表页面

    String getPrivacyUrl();//隐私协议页面
}

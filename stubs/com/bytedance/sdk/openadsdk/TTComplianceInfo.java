// Stand-in for the CSJ ad SDK's app compliance details of a download ad.
package com.bytedance.sdk.openadsdk;

public class TTComplianceInfo {
    final String appName, appVersion, developerName, privacyUrl, functionDescUrl, permissionUrl;

    TTComplianceInfo(String appName, String appVersion, String developerName, String privacyUrl, String functionDescUrl, String permissionUrl) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.developerName = developerName;
        this.privacyUrl = privacyUrl;
        this.functionDescUrl = functionDescUrl;
        this.permissionUrl = permissionUrl;
    }

    public String getAppName() { return appName; }

    public String getAppVersion() { return appVersion; }

    public String getDeveloperName() { return developerName; }

    public String getPrivacyUrl() { return privacyUrl; }

    public String getFunctionDescUrl() { return functionDescUrl; }

    public String getPermissionUrl() { return permissionUrl; }
}

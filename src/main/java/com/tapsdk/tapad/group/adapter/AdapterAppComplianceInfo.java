/*
 * An immutable holder of the seven app and compliance strings a provider reports for a download
 * ad, set once in the constructor and read through getters.
 */
package com.tapsdk.tapad.group.adapter;

/**
 * The app and compliance details of a download ad; EMPTY when the provider gives none.
 */
public final class AdapterAppComplianceInfo {
    /**
     * A shared instance whose every field is an empty string, so code given EMPTY gets a non-null
     * value from each getter.
     */
    public static final AdapterAppComplianceInfo EMPTY = new AdapterAppComplianceInfo("", "", "", "", "", "", "");

    private final String appName;
    private final String appVersion;
    private final String developerName;
    private final String privacyUrl;
    private final String functionDescriptionUrl;
    private final String permissionUrl;
    private final String adLogoUrl;

    /**
     * Values are stored as given, with no null check, so an instance built by a provider may
     * return null from any getter.
     */
    public AdapterAppComplianceInfo(String appName, String appVersion, String developerName, String privacyUrl,
                                    String functionDescriptionUrl, String permissionUrl, String adLogoUrl) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.developerName = developerName;
        this.privacyUrl = privacyUrl;
        this.functionDescriptionUrl = functionDescriptionUrl;
        this.permissionUrl = permissionUrl;
        this.adLogoUrl = adLogoUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getFunctionDescriptionUrl() {
        return functionDescriptionUrl;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public String getAdLogoUrl() {
        return adLogoUrl;
    }
}

// Stand-in for the GDT ad SDK's app compliance details of a download ad.
package com.qq.e.ads.nativ;

public interface NativeUnifiedADAppMiitInfo {
    long getPackageSizeBytes();

    String getAppName();

    String getVersionName();

    String getAuthorName();

    String getPrivacyAgreement();

    String getDescriptionUrl();

    String getPermissionsUrl();
}

// Stand-in for the CSJ ad SDK's privacy controller: the defaults the app may override.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;

import java.util.Map;

public abstract class TTCustomController {
    public boolean isCanUseLocation() { return true; }

    public LocationProvider getTTLocation() { return null; }

    public boolean alist() { return true; }

    public boolean isCanUsePhoneState() { return true; }

    public String getDevImei() { return null; }

    public boolean isCanUseWifiState() { return true; }

    public String getMacAddress() { return null; }

    public boolean isCanUseWriteExternal() { return true; }

    public String getDevOaid() { return null; }

    public String getAndroidId() { return null; }

    public boolean isCanUseAndroidId() { return true; }

    public IMediationPrivacyConfig getMediationPrivacyConfig() { return null; }

    public boolean isCanUsePermissionRecordAudio() { return true; }

    public Map<String, Object> userPrivacyConfig() { return null; }
}

// Stand-in for the CSJ mediation privacy settings defaults.
package com.bytedance.sdk.openadsdk.mediation.init;

import java.util.Collections;
import java.util.List;

public class MediationPrivacyConfig implements IMediationPrivacyConfig {
    public List<String> getCustomDevImeis() { return Collections.emptyList(); }

    public List<String> getCustomAppList() { return Collections.emptyList(); }

    public boolean isLimitPersonalAds() { return false; }

    public boolean isProgrammaticRecommend() { return true; }
}

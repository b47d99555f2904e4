// Stand-in for the CSJ mediation privacy settings interface.
package com.bytedance.sdk.openadsdk.mediation.init;

import java.util.List;

public interface IMediationPrivacyConfig {
    List<String> getCustomDevImeis();

    List<String> getCustomAppList();

    boolean isLimitPersonalAds();

    boolean isProgrammaticRecommend();
}

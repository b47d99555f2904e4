// Stand-in for the CSJ mediation part of an ad request (extras, sound, scenario, reward).
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

public final class MediationAdSlot {
    final Map<String, Object> extras = new HashMap<>();
    boolean muted, useSurfaceView, bidNotify;
    float volume;
    String scenarioId, rewardName;
    int rewardAmount;

    public String getRewardName() { return rewardName; }

    public int getRewardAmount() { return rewardAmount; }

    public static final class Builder {
        private final MediationAdSlot s = new MediationAdSlot();

        public Builder setExtraObject(String key, Object v) { s.extras.put(key, v); return this; }
        public Builder setMuted(boolean v) { s.muted = v; return this; }
        public Builder setVolume(float v) { s.volume = v; return this; }
        public Builder setUseSurfaceView(boolean v) { s.useSurfaceView = v; return this; }
        public Builder setBidNotify(boolean v) { s.bidNotify = v; return this; }
        public Builder setScenarioId(String v) { s.scenarioId = v; return this; }
        public Builder setRewardName(String v) { s.rewardName = v; return this; }
        public Builder setRewardAmount(int v) { s.rewardAmount = v; return this; }
        public MediationAdSlot build() { return s; }
    }
}

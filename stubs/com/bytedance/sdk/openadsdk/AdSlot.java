// Stand-in for the CSJ ad SDK's ad request (code id, count, accepted sizes, load type).
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    String codeId;
    int adCount = 1, imgWidth, imgHeight;
    float expressWidth, expressHeight;
    TTAdLoadType loadType = TTAdLoadType.LOAD;
    String userId, mediaExtra;
    int orientation;
    com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot mediationAdSlot;

    public static class Builder {
        final AdSlot slot = new AdSlot();

        public Builder setCodeId(String v) { slot.codeId = v; return this; }

        public Builder setAdCount(int v) { slot.adCount = v; return this; }

        public Builder setExpressViewAcceptedSize(float w, float h) { slot.expressWidth = w; slot.expressHeight = h; return this; }

        public Builder setImageAcceptedSize(int w, int h) { slot.imgWidth = w; slot.imgHeight = h; return this; }

        public Builder setAdLoadType(TTAdLoadType v) { slot.loadType = v; return this; }

        public Builder setUserID(String v) { slot.userId = v; return this; }

        public Builder setOrientation(int v) { slot.orientation = v; return this; }

        public Builder setMediaExtra(String v) { slot.mediaExtra = v; return this; }

        public Builder setMediationAdSlot(com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot v) { slot.mediationAdSlot = v; return this; }

        public AdSlot build() { return slot; }
    }
}

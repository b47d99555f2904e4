// Stand-in for the TapAd core SDK's ad request.
package com.tapsdk.tapad;

public final class AdRequest {
    public long spaceId;
    public String rewardName, extra1, userId;
    public int rewardAmount;

    public static final class Builder {
        private final AdRequest r = new AdRequest();

        public Builder withSpaceId(long v) { r.spaceId = v; return this; }
        public Builder withRewardName(String v) { r.rewardName = v; return this; }
        public Builder withRewardAmount(int v) { r.rewardAmount = v; return this; }
        public Builder withExtra1(String v) { r.extra1 = v; return this; }
        public Builder withUserId(String v) { r.userId = v; return this; }
        public AdRequest build() { return r; }
    }
}

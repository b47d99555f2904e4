/*
 * Load request for reward video routes: the base placement, size, count and preload values, plus
 * the reward amount, reward name, user id and extra string that the adapter reads back.
 */
package com.tapsdk.tapad.group.adapter;

public class AdapterRewardLoadRequest extends AdapterLoadRequest {
    private final int rewardAmount;
    private final String rewardName;
    private final String userId;
    private final String extra1;

    public AdapterRewardLoadRequest(AdapterLoadRequest base, int imageAcceptedWidthPx, int imageAcceptedHeightPx,
                                    int screenType, boolean nativeRoute, int rewardAmount, String rewardName,
                                    String userId, String extra1) {
        // Copies the base request's stored values through the protected copy constructor.
        super(base);
        this.rewardAmount = rewardAmount;
        this.rewardName = rewardName;
        this.userId = userId;
        this.extra1 = extra1;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra1() {
        return extra1;
    }
}

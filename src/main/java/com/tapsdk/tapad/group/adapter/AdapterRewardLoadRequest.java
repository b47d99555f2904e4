package com.tapsdk.tapad.group.adapter;

public class AdapterRewardLoadRequest extends AdapterLoadRequest {
    private final int imageAcceptedWidthPx;
    private final int imageAcceptedHeightPx;
    private final int screenType;
    private final boolean nativeRoute;
    private final int rewardAmount;
    private final String rewardName;
    private final String userId;
    private final String extra1;

    public AdapterRewardLoadRequest(AdapterLoadRequest base, int imageAcceptedWidthPx, int imageAcceptedHeightPx,
                                    int screenType, boolean nativeRoute, int rewardAmount, String rewardName,
                                    String userId, String extra1) {
        super(base);
        this.imageAcceptedWidthPx = imageAcceptedWidthPx;
        this.imageAcceptedHeightPx = imageAcceptedHeightPx;
        this.screenType = screenType;
        this.nativeRoute = nativeRoute;
        this.rewardAmount = rewardAmount;
        this.rewardName = rewardName;
        this.userId = userId;
        this.extra1 = extra1;
    }

    public int getImageAcceptedWidthPx() {
        return imageAcceptedWidthPx;
    }

    public int getImageAcceptedHeightPx() {
        return imageAcceptedHeightPx;
    }

    public int getScreenType() {
        return screenType;
    }

    public boolean isNativeRoute() {
        return nativeRoute;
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

/*
 * Lists the ad formats with the numeric codes used to request them. The codes are not in
 * declaration order, so a lookup scans all constants.
 */
package com.tapsdk.tapad.group;

/**
 * 广告类型
 */
public enum AdType {
    /**
     * 未知
     */
    UNKOWN(0),

    /**
     * Banner 广告
     */
    Banner(2),

    /**
     * 激励视频广告
     */
    RewardedAd(3),

    /**
     * 开屏广告
     */
    SplashAd(4),

    /**
     * 插屏广告
     */
    InterstitialAd(6),

    /**
     * 信息流广告
     */
    NativeFeedAd(1),

    /**
     * 模板信息流广告
     */
    ExpressFeedAd(5)
    ;

    int value;

    AdType(int value) {
        this.value = value;
    }

    /**
     * Matches by code, not by position: 6 yields InterstitialAd, while 7 or any other unknown code
     * yields UNKOWN.
     */
    public static AdType getAdTypeForValue(int value) {
        for (AdType adType : AdType.values()) {
            if (value == adType.value) {
                return adType;
            }
        }
        return AdType.UNKOWN;
    }

    /**
     * UNKOWN has no case, so it falls through to the empty string.
     */
    public String getName() {
        switch (this) {
            case Banner:
                return "Banner";
            case RewardedAd:
                return "RewardedAd";
            case SplashAd:
                return "SplashAd";
            case NativeFeedAd:
                return "NativeFeedAd";
            case InterstitialAd:
                return "InterstitialAd";
            case ExpressFeedAd:
                return "ExpressFeedAd";
        }
        return "";
    }
}

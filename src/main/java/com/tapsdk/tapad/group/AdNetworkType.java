/*
 * Maps numeric network codes to the supported ad networks and their short labels. A lookup scans
 * every constant and falls back to AD_UNKOWN, whose label is empty, when no code matches.
 */
package com.tapsdk.tapad.group;

/**
 * 广告平台
 */
public enum AdNetworkType {
    AD_UNKOWN(0, ""),
    AD_TAP(3, "TapADN"),
    AD_TT(1, "CSJ"),
    AD_GDT(2, "GDT"),
    AD_IQY(4, "IQY"),
    AD_BD(5, "BD");

    final int value;
    final String name;

    AdNetworkType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static AdNetworkType getAdNetworkForValue(int value) {
        AdNetworkType type = AdNetworkType.AD_UNKOWN;
        for (AdNetworkType adNetworkType : AdNetworkType.values()) {
            if (value == adNetworkType.value) {
                type = adNetworkType;
                break;
            }
        }

        return type;
    }

    /**
     * Returns the label, not the constant name: AD_TT gives "CSJ".
     */
    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}

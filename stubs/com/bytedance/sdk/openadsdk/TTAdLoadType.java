// Stand-in for the CSJ ad SDK's load type (a preload or a load for display).
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    PRELOAD, LOAD
}

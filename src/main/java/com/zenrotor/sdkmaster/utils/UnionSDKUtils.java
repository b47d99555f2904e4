/*
 * Three lookups, each reading one SdkSettings key and comparing it with the not-configured marker:
 * isDYXXB turns the check into a boolean, while isTencent and isYLGravity return the configured
 * value or "-1", and each logs the branch it took.
 */
package com.zenrotor.sdkmaster.utils;

import android.content.Context;

import com.game.sdk.so.SdkNative;
import com.game.sdk.so.SdkSettings;

/**
 * Reads channel parameters through SdkNative.getSettingOrMinusOne; "-1" means the parameter is not configured.
 */
public class UnionSDKUtils {
    /**
     * 是否配置了DYXXB渠道参数
     */
    public static boolean isDYXXB(Context context){
        // equals is called on the result, so SdkNative.getSettingOrMinusOne must not return null.
        String dyxxbData = SdkNative.getSettingOrMinusOne(context, SdkSettings.DYXXB);
        if(!dyxxbData.equals("-1")){
            LogX.d("UnionSDKUtils","isTrue");
            return true;
        }else {
            LogX.d("UnionSDKUtils","isFalse");
            return false;
        }
    }

    /**
     * 获取腾讯id，未配置时返回"-1"
     */
    public static String isTencent(Context context){
        // TencentRichAuth.tencentRichAuthInit stops without initializing the login SDK when this
        // returns "-1".
        String tencentData = SdkNative.getSettingOrMinusOne(context, SdkSettings.TENCENT_APP_ID);
        if(!tencentData.equals("-1")){
            LogX.d("UnionSDKUtils","isTrue");
            return tencentData;
        }else {
            LogX.d("UnionSDKUtils","isFalse");
            return "-1";
        }
    }

    /**
     * 获取YLGravity渠道id，未配置时返回"-1"
     */
    public static String isYLGravity(Context context) {
        // Same contract as isTencent, for the GRAVITY_ACCESS_TOKEN setting.
        String yunlianForData = SdkNative.getSettingOrMinusOne(context, SdkSettings.GRAVITY_ACCESS_TOKEN);
        if (!yunlianForData.equals("-1")) {
            LogX.d("UnionSDKUtils isGravity", "isTrue");
            return yunlianForData;
        }else {
            LogX.d("UnionSDKUtils isGravity","isFalse");
            return "-1";
        }
    }
}

package com.game.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.game.sdk.so.SdkNative;
import com.game.sdk.so.SdkSettings;
import com.game.sdk.so.SettingsLoadListener;

/** Loads the SDK settings (app id, client id and key, RSA key, hosts, channel) into SdkNativeConstant. */
public class SdkNativeApi {

    /** Calls back with onSuccess once the settings are in place, onFail when the settings file lacks them. */
    public static void loadSettings(Context context, int type, boolean reinit, SettingsLoadListener callback) {
        String appId = SdkNative.a(context, "app_id");
        String clientId = SdkNative.a(context, "client_id");
        String clientKey = SdkNative.a(context, "client_key");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientKey)) {
            callback.onFail(-1, "SDK配置缺失：app_id/client_id/client_key");
            return;
        }
        SdkNativeConstant.appId = appId;
        SdkNativeConstant.clientId = clientId;
        SdkNativeConstant.clientKey = clientKey;
        SdkNativeConstant.rsaPublicKey = SdkNative.a(context, "rsa_public_key");
        if (SdkNativeConstant.agentCh == null) {
            // initHeadlineSDK may have set the channel from the apk already
            SdkNativeConstant.agentCh = SdkNative.a(context, "agent_ch");
            SdkNativeConstant.agentSubCh = SdkNative.a(context, "agent_sub_ch");
        }
        SdkSettings.wsHost = SdkNative.a(context, "ws_host");
        callback.onSuccess();
    }
}

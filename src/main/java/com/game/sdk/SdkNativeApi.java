/*
 * Copies the settings read through SdkNative into the static fields of SdkNativeConstant and
 * SdkSettings, after checking that app id, client id and client key are all set, and reports the
 * result to the listener.
 */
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
        String appId = SdkNative.getSetting(context, "app_id");
        String clientId = SdkNative.getSetting(context, "client_id");
        String clientKey = SdkNative.getSetting(context, "client_key");
        // getSetting returns an empty string for an unset key, so isEmpty catches both; on failure
        // nothing is written, so earlier values stay.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientKey)) {
            callback.onFail(-1, "SDK配置缺失：app_id/client_id/client_key");
            return;
        }
        SdkNativeConstant.appId = appId;
        SdkNativeConstant.clientId = clientId;
        SdkNativeConstant.clientKey = clientKey;
        SdkNativeConstant.rsaPublicKey = SdkNative.getSetting(context, "rsa_public_key");
        // getSetting never returns null, so after the first load agentCh is set and later loads
        // keep the channel already there.
        if (SdkNativeConstant.agentCh == null) {
            // initHeadlineSDK may have set the channel from the apk already
            SdkNativeConstant.agentCh = SdkNative.getSetting(context, "agent_ch");
            SdkNativeConstant.agentSubCh = SdkNative.getSetting(context, "agent_sub_ch");
        }
        SdkSettings.wsHost = SdkNative.getSetting(context, "ws_host");
        callback.onSuccess();
    }
}

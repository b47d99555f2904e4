/*
 * Connects a web-based user view to the SDK. It answers the view's requests for app, client, key,
 * role and token values from static SDK state, and turns its login, account-switch and logout
 * requests into InnerSdkManager calls. The Activity given to the constructor is finished when a
 * login report succeeds, or on logout or account switch. setToken, resetToken and getToken all
 * share the static SdkConstant.userToken.
 */
package com.zenrotor.sdkmaster.model;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.game.sdk.SdkNativeConstant;
import com.google.gson.Gson;
import com.zenrotor.gamesdk.SdkConfig;
import com.zenrotor.sdkmaster.SdkConstant;
import com.zenrotor.sdkmaster.https.BaseServerCallback;
import com.zenrotor.sdkmaster.inner.InnerSdkManager;
import com.zenrotor.sdkmaster.utils.PhoneInfoMap;
import com.zenrotor.sdkweb.view.IUserHandler;

public class UserHandler implements IUserHandler {
    private Activity activity;
    public UserHandler(Activity activity){
        this.activity =activity;
    }
    /**
     * Parses the JSON into an InnerAuthInfo and reports it as a login. An empty string, a parse
     * exception or a null result all fall through to a toast and a login report with null auth
     * info. On either path the Activity is finished only when the report succeeds.
     */
    @Override
    public void authIdentify(String auth_str) {
        LogUtils.d("identify_str", auth_str);
        if (!TextUtils.isEmpty(auth_str)) {
            try {
                InnerAuthInfo authInfo = new Gson().fromJson(auth_str, InnerAuthInfo.class);
                if (authInfo != null) {
                    InnerSdkManager.getInstance().sdkloginSuccess(authInfo, new BaseServerCallback() {
                        @Override
                        public void onSuccess(Object data, String message) {
                            activity.finish();
                        }
                    });
                    // Returning here skips the failure toast and the null-info report below.
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Toast.makeText(activity, "认证失败", Toast.LENGTH_SHORT).show();
        InnerSdkManager.getInstance().sdkloginSuccess(null, new BaseServerCallback() {
            @Override
            public void onSuccess(Object data, String message) {
                activity.finish();
            }
        });
    }

    /**
     * Unlike logout, this also resets SdkConfig.HAS_CHANGE_ACCOUNT to false before logging out.
     */
    @Override
    public void changeAccount() {
        activity.finish();
        SdkConfig.HAS_CHANGE_ACCOUNT = false;
        InnerSdkManager.getInstance().logout();
    }

    @Override
    public String getAgent() {
        return null;
    }

    @Override
    public String getAppId() {
        return PhoneInfoMap.getInstance().getAppId();
    }

    @Override
    public String getClientId() {
        return PhoneInfoMap.getInstance().getClientId();
    }

    @Override
    public String getClientKey() {
        return SdkNativeConstant.clientKey;
    }

    @Override
    public String getRoleInfo() {
        return SdkConstant.GAME_ROLE_INFO_JSON;
    }

    @Override
    public String getRsaKey() {
        return SdkNativeConstant.rsaPublicKey;
    }

    @Override
    public String getToken() {
        return SdkConstant.userToken;
    }

    @Override
    public void loginRetUrl(String url) {

    }

    @Override
    public void logout() {
        activity.finish();
        InnerSdkManager.getInstance().logout();
    }

    /**
     * Sets the token to an empty string rather than null, so getToken afterwards returns "".
     */
    @Override
    public void resetToken() {
        SdkConstant.userToken = "";
    }

    /**
     * On success the Activity is finished; on error only the server message is toasted and the
     * Activity stays open.
     */
    @Override
    public void selectAccountLogin(String userName, String userPwd) {
        InnerSdkManager.getInstance().selectAccountLoginSuccess(userName, userPwd, new BaseServerCallback<Object>() {
            @Override
            public void onSuccess(Object data, String message) {
                System.out.println("ddm_huosu_sdk 上报数据完成" + message);
                activity.finish();

            }

            @Override
            protected void onError(int errorCode, String message) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void setToken(String token) {
        SdkConstant.userToken = token;
    }

    @Override
    public void switchFloat(int status) {
        // Only 0 and 1 are acted on; any other status leaves the float view as it is.
        if(status == 0){//关闭
            InnerSdkManager.getInstance().removeFloatView();
        }else if(1 == status){//开启
            InnerSdkManager.getInstance().showFloatView();
        }
    }
}

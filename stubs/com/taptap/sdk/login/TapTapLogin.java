// Stand-in for the TapTap sign-in (com.taptap.sdk.login.TapTapLogin): signs this device in to the
// configured client, answering through the callback posted to the main thread.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TapTapLogin {
    private static String openId, accessToken;

    public interface Callback {
        void onSuccess(String openId, String accessToken);

        void onFail(String msg);

        void onCancel();
    }

    public static void loginWithScopes(Activity activity, String[] scopes, Callback callback) {
        TapTapSdkOptions options = TapTapSdk.getOptions();
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (options == null) {
                callback.onFail("TapTap SDK not initialized");
                return;
            }
            String id = UUID.nameUUIDFromBytes((options.getClientId() + ":" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
            synchronized (TapTapLogin.class) {
                openId = id;
                accessToken = UUID.randomUUID().toString();
            }
            callback.onSuccess(openId, accessToken);
        });
    }

    public static synchronized String getCurrentOpenId() { return openId; }

    public static synchronized void logout() {
        openId = null;
        accessToken = null;
    }
}

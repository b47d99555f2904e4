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
    public interface Callback {
        void onSuccess(String openId, String accessToken);

        void onFail(String msg);

        void onCancel();
    }

    public static void loginWithScopes(Activity activity, String[] scopes, Callback callback) {
        TapTapSdkOptions options = TapTapSdk.getOptions();
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Scopes are ignored and no authorization screen is shown, so once the SDK is started this
        // always succeeds, whereas TapTap sign-in asks the user and can be cancelled.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (options == null) {
                callback.onFail("TapTap SDK not initialized");
                return;
            }
            String id = UUID.nameUUIDFromBytes((options.getClientId() + ":" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
            callback.onSuccess(id, UUID.randomUUID().toString());
        });
    }

    public static void logout() {
    }
}

/*
 * loadSettings calls exactly one method per call: onFail with code -1 or onSuccess.
 */
package com.game.sdk.so;

/** Result of loading the SDK settings (SdkNativeApi.loadSettings). */
public interface SettingsLoadListener {
    void onFail(int code, String msg);

    void onSuccess();
}

package com.game.sdk.so;

/** Result of loading the SDK settings (SdkNativeApi.a). */
public interface a {
    void onFail(int code, String msg);

    void onSuccess();
}

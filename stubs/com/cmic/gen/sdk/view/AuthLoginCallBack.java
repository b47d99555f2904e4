// Stand-in for the carrier auth SDK's privacy-consent callback.
package com.cmic.gen.sdk.view;

public interface AuthLoginCallBack {
    void onAuthLoginCallBack(boolean agreed);
}

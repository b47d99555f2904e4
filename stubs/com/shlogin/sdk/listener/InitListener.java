// Stand-in for the one-key login SDK's listener (no vendor SDK here).
package com.shlogin.sdk.listener;

public interface InitListener {
    void getInitStatus(int code, String result);
}

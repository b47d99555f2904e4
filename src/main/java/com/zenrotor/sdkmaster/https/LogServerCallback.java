/*
 * A callback whose errors are silently ignored.
 */
package com.zenrotor.sdkmaster.https;

/** For reports whose failure nobody handles: errors are dropped. */
public abstract class LogServerCallback extends BaseServerCallback<Object> {
    @Override
    protected void onError(int code, String msg) {
    }
}

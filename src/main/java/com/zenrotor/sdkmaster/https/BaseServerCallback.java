/*
 * The answer to one server call. Subclasses must handle success. Errors are logged with their code
 * and msg unless onError is overridden.
 */
package com.zenrotor.sdkmaster.https;

import com.zenrotor.sdkmaster.utils.LogX;

/** The answer to one server call, on the main thread: the envelope's data and msg, or its error code and msg. */
public abstract class BaseServerCallback<T> {
    public abstract void onSuccess(T data, String msg);

    protected void onError(int code, String msg) {
        LogX.e("BaseServerCallback", "code=" + code + " msg=" + msg);
    }
}

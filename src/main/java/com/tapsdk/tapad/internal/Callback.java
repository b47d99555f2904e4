/*
 * A generic two-way callback: a result on success, an exception on failure.
 */
package com.tapsdk.tapad.internal;

public interface Callback<T> {
    void onSuccess(T result);

    void onFail(Exception e);
}

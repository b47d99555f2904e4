/*
 * Receives the outcome of an adapter's initialize call: success, or failure with a code and
 * message.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterInitCallback {
    void onSuccess();

    void onFailure(int code, String message);
}

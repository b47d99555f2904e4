/*
 * The typed result of a loader: the sessions of the requested kind, or a failure code and message.
 */
package com.tapsdk.tapad.group.adapter;

import java.util.List;

public interface AdapterLoadCallback<S extends AdapterAdSession> {
    void onSuccess(List<S> sessions);

    void onFailure(int code, String message);
}

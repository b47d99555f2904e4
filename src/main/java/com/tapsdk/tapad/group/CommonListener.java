package com.tapsdk.tapad.group;

/**
 * Base of every load listener. A failure that is not a ClientException arrives with code -1.
 */
public interface CommonListener {
    /**
     * Advertising request callback, request error callback.
     *
     * @param code request error code
     * @param message  request error info
     */
    void onError(int code, String message);
}

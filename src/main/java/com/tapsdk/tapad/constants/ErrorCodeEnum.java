/*
 * Gives each error a fixed int code read through getCode; LOAD_FAILED is the only one.
 */
package com.tapsdk.tapad.constants;

/** Public error codes of the ad SDK. */
public enum ErrorCodeEnum {
    LOAD_FAILED(200001);

    private final int code;

    ErrorCodeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package com.tapsdk.tapad.exceptions;

/**
 * 请求发生逻辑错误时抛此异常
 */
public class ClientException extends RuntimeException {
    /**
     * The public message field is set only by the code constructors. The one-argument form leaves
     * it null and code 0, so read getMessage() instead.
     */
    public String message;
    public int code;
    public String requestId;
    public long adId;

    public ClientException(String message) {
        super(message);
    }

    public ClientException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    /**
     * Constructor with code and message
     *
     * @param code      错误码
     * @param message   错误信息
     * @param requestId 请求 ID
     * @param adId      广告 ID
     */
    public ClientException(int code, String message, String requestId, long adId) {
        this(code, message);
        this.requestId = requestId;
        this.adId = adId;
    }
}

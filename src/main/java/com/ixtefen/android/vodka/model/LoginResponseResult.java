/*
 * An immutable outcome whose public final fields are read directly. The full constructor serves a
 * completed request.
 */
package com.ixtefen.android.vodka.model;

/** The outcome of a voice login: a code and message, and on success the data, HTTP status and elapsed time. */
public class LoginResponseResult {
    public final ErrorCode errorCode;
    public final String msg;
    public final LoginResponseData data;
    public final int httpCode;
    public final long elapsedMs;

    public LoginResponseResult(ErrorCode errorCode, String msg, LoginResponseData data, int httpCode, long elapsedMs) {
        this.errorCode = errorCode;
        this.msg = msg;
        this.data = data;
        this.httpCode = httpCode;
        this.elapsedMs = elapsedMs;
    }

    /**
     * Shortcut for failures: data is null and httpCode and elapsedMs are 0, so callers check
     * errorCode before they read data.
     */
    public LoginResponseResult(ErrorCode errorCode, String msg) {
        this(errorCode, msg, null, 0, 0);
    }
}

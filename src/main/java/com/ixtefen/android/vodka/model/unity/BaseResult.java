/*
 * Carries a numeric result code and a message that subclasses such as ReconnectResult inherit.
 * Both values can be changed later through setErrorCode.
 */
package com.ixtefen.android.vodka.model.unity;

import com.ixtefen.android.vodka.model.ErrorCode;

/** A result code and message; the no-argument form is success. */
public class BaseResult {
    private int code;
    private String message;

    public BaseResult() {
        // The success default takes its code from ErrorCode.SUCCESS and uses the literal message
        // "success".
        this(ErrorCode.SUCCESS.getCode(), "success");
    }

    public BaseResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message becomes the enum constant's name, so a constant FOO gives the message "FOO", not
     * descriptive text.
     */
    public void setErrorCode(ErrorCode errorCode) {
        this.code = errorCode.getCode();
        this.message = errorCode.name();
    }
}

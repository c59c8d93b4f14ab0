/*
 * Carries a PaymentResultType with an exception message, plus an optional server detail. The type
 * and detail come either from a known result type or from a server error string.
 */
package errors;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.networking.ErrorCodeMapper;

/** A failed SDK call: the result type the caller is given, and the server's detail where it sent one. */
public class RegistrationException extends Exception {
    private final PaymentResultType errorCode;
    private final String extraMessage;

    public RegistrationException(PaymentResultType errorCode) {
        // With no message, the enum constant's name becomes the message.
        this(errorCode, errorCode.name());
    }

    public RegistrationException(PaymentResultType errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        // Detail is only kept by the server-reply constructor; here it is always null.
        this.extraMessage = null;
    }

    /** From a server reply's error string and its detail. */
    public RegistrationException(String error, String detail) {
        super(error);
        // The raw error string stays the message, and the mapper turns it into the result type.
        this.errorCode = ErrorCodeMapper.fromErrorString(error);
        this.extraMessage = detail;
    }

    public PaymentResultType getErrorCode() {
        return errorCode;
    }

    public String getExtraMessage() {
        return extraMessage;
    }
}

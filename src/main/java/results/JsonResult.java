/*
 * Result holder for the SDK's callbacks: Success holds the value with type SUCCESS and an empty
 * message, while Failure holds a null value with a type, an exception and a message. Each static
 * factory builds that exception and message in its own way.
 */
package results;

import com.ixtefen.pay.android.PaymentResultType;

import errors.RegistrationException;

/** Outcome of an SDK call: a value, or the result type, exception and message of the failure. */
public class JsonResult<T> {
    private final T value;
    private final PaymentResultType type;
    private final Exception exception;
    private final String message;

    JsonResult(T value, PaymentResultType type, Exception exception, String message) {
        this.value = value;
        this.type = type;
        this.exception = exception;
        this.message = message;
    }

    public static <T> JsonResult<T> success(T value) {
        return new Success<>(value);
    }

    public static <T> Failure<T> failure(PaymentResultType type, String message) {
        // The same message becomes both the RegistrationException's text and the result's own
        // message.
        return new Failure<>(type, new RegistrationException(type, message), message);
    }

    /** A server error string and its detail. */
    public static <T> Failure<T> fromError(PaymentResultType type, String error, String detail) {
        // Here the result's message is the error string alone; detail reaches only the exception.
        return new Failure<>(type, new RegistrationException(error, detail), error);
    }

    public static <T> Failure<T> fromException(PaymentResultType type, Exception exception) {
        // String.valueOf turns an exception without a message into the text "null" rather than a
        // null message.
        return new Failure<>(type, exception, String.valueOf(exception.getMessage()));
    }

    public boolean isSuccess() {
        // Success is read from the type alone, not from which subclass built the result.
        return type == PaymentResultType.SUCCESS;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public T getValue() {
        return value;
    }

    public PaymentResultType getType() {
        return type;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    public static class Success<T> extends JsonResult<T> {
        public Success(T value) {
            super(value, PaymentResultType.SUCCESS, null, "");
        }
    }

    public static class Failure<T> extends JsonResult<T> {
        public Failure(PaymentResultType type, Exception exception, String message) {
            super(null, type, exception, message);
        }
    }
}

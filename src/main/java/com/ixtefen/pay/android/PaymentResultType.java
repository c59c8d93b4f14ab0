/*
 * Gives every SDK outcome a fixed integer code so that the code can cross intent extras and the
 * game boundary as a number. fromCode maps a number back to its type, falling back to
 * UNKNOWN_ERROR. shouldRetry picks out the token and grant failures that a new authorization can
 * recover from.
 */
package com.ixtefen.pay.android;

/**
 * Result of every SDK call as the game sees it: SUCCESS or the reason it failed, each with a fixed numeric code.
 */
public enum PaymentResultType {
    /**
     * Codes run from 0 to 56 with no gaps. fromCode compares the stored code, not ordinal(), so
     * each constant must keep its number even if constants are reordered or added.
     */
    SUCCESS(0),
    ERROR(1),
    UNKNOWN_ERROR(2),
    USER_CANCELLED(3),
    ERROR_IN_PARAMS(4),
    NETWORK_EXCEPTION(5),
    NETWORK_CONNECTION_EXCEPTION(6),
    NETWORK_RESPONSE_PARSE_FAIL(7),
    UNSUPPORTED_API(8),
    UNSUPPORTED_REGION(9),
    CANNOT_START_ACTIVITY(10),
    CANNOT_GET_RESULT(11),
    SESSION_NOT_INITIALIZED(12),
    REQUEST_ID_MISMATCH(13),
    INVALID_LOGIN_STATUS(14),
    INVALID_SIGNATURE(15),
    NO_AUTH(16),
    TOO_MANY_REQUESTS(17),
    REQUEST_EXCEEDS_LIMIT(18),
    ONGOING_REQUEST_EXISTS(19),
    JAVASCRIPT_ERROR(20),
    APP_NOT_CONFIGURED(21),
    GOP_ERROR_SERVER(22),
    GOP_ERROR_TOKEN(23),
    GOP_ERROR_SCOPE(24),
    GOP_RESTRICTED_CURRENCY(25),
    GOP_TOPUP_EXCEEDED(26),
    ERROR_TOKEN_SESSION(27),
    ERROR_GUEST_LOGIN(28),
    ERROR_USER_BANNED(29),
    ERROR_LOGIN_FAIL_LIMIT(30),
    LOGIN_FAILED(31),
    ACCESS_TOKEN_EXCHANGE_FAILED(32),
    ACCESS_TOKEN_INVALID_GRANT(33),
    REFRESH_TOKEN_FAILED(34),
    PLATFORM_ALREADY_LINKED(35),
    PROFILE_ALREADY_LINKED(36),
    USER_BOUND(37),
    USER_DENIED_REQUEST(38),
    ACCOUNT_SECURITY_ALREADY_SWAPPED(39),
    ACCOUNT_SECURITY_NOT_SWAPPED(40),
    BINDING_INFO_NOT_FOUND(41),
    CREATE_REQUEST_FAILED(42),
    DELETE_REQUEST_FAILED(43),
    SEND_OTP_FAILED(44),
    VERIFY_OTP_FAILED(45),
    INVALID_IDENTITY_TOKEN(46),
    INVALID_VERIFIER_TOKEN(47),
    INVALID_MOBILE_NUMBER(48),
    INVALID_REGION(49),
    MOBILE_OR_EMAIL_USED(50),
    UNMATCHED_MOBILE_OR_EMAIL(51),
    UNMATCHED_PASSWORD(52),
    PAYMENT_GENERAL_ERROR(53),
    PAYMENT_USER_CANCELLED(54),
    PAYMENT_ERROR_PENDING_TRANSACTION(55),
    PAYMENT_ERROR_SUBSCRIPTION_BINDING(56);

    private final int code;

    PaymentResultType(int code) {
        this.code = code;
    }

    /**
     * Boxed, so == between two results of getCode compares references; compare with equals or
     * unbox first.
     */
    public Integer getCode() {
        return code;
    }

    /** The type with this code; UNKNOWN_ERROR for a code no type has. */
    public static PaymentResultType fromCode(int code) {
        // This is a linear scan of all 57 values; for example, fromCode(54) returns
        // PAYMENT_USER_CANCELLED and fromCode(-1) returns UNKNOWN_ERROR.
        for (PaymentResultType type : values()) {
            if (type.code == code) return type;
        }
        return UNKNOWN_ERROR;
    }

    /** True for the codes of an expired or revoked token or grant, which a fresh authorization can recover from. */
    public static boolean shouldRetry(int code) {
        // True only for codes 23, 27, 34 and 33; every other code, including network errors, gives
        // false.
        return code == GOP_ERROR_TOKEN.code || code == ERROR_TOKEN_SESSION.code || code == REFRESH_TOKEN_FAILED.code
                || code == ACCESS_TOKEN_INVALID_GRANT.code;
    }
}

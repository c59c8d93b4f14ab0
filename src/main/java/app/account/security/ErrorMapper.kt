/*
 * Turns the error string of a failed server response into a RegistrationException carrying the
 * matching PaymentResultType. AccountSecurityManager throws the result, or reports its errorCode,
 * whenever a response is unsuccessful or has a non-empty error.
 */
package app.account.security

import com.zalsabex.sdk.networking.model.CommonResponse
import com.ixtefen.pay.android.PaymentResultType
import errors.RegistrationException

/**
 * mapResponseError reads only response.error, so no other response field affects the mapped type.
 */
object ErrorMapper {

    /** maps a CommonResponse to a RegistrationException */
    fun mapResponseError(response: CommonResponse): RegistrationException {
        // Matching is exact and case-sensitive, and any unlisted string falls to
        // PaymentResultType.ERROR. Some pairs share one type: "error_mobile_used" and
        // "error_email_used" both give MOBILE_OR_EMAIL_USED. "error_token" gives
        // ERROR_TOKEN_SESSION, which makes onSwapSessionResult clear and close the current
        // session. The exception is built with the type alone, without the server text as a
        // message.
        return RegistrationException(
            when (response.error) {
                "error_token" -> PaymentResultType.ERROR_TOKEN_SESSION
                "error_server" -> PaymentResultType.GOP_ERROR_SERVER
                "error_login_fail_limit" -> PaymentResultType.ERROR_LOGIN_FAIL_LIMIT
                "error_app_not_configured" -> PaymentResultType.APP_NOT_CONFIGURED
                "error_unsupported_platform" -> PaymentResultType.UNSUPPORTED_API
                "error_binded" -> PaymentResultType.USER_BOUND
                "error_delete_request" -> PaymentResultType.DELETE_REQUEST_FAILED
                "error_create_request" -> PaymentResultType.CREATE_REQUEST_FAILED
                "error_verify_otp" -> PaymentResultType.VERIFY_OTP_FAILED
                "error_send_otp" -> PaymentResultType.SEND_OTP_FAILED
                "error_params" -> PaymentResultType.ERROR_IN_PARAMS
                "error_ongoing_request" -> PaymentResultType.ONGOING_REQUEST_EXISTS
                "error_account_not_swapped" -> PaymentResultType.ACCOUNT_SECURITY_NOT_SWAPPED
                "error_too_many_requests" -> PaymentResultType.REQUEST_EXCEEDS_LIMIT
                "error_unmatched_password" -> PaymentResultType.UNMATCHED_PASSWORD
                "error_unmatched_mobile", "error_unmatched_email" ->
                    PaymentResultType.UNMATCHED_MOBILE_OR_EMAIL
                "error_invalid_mobile_no" -> PaymentResultType.INVALID_MOBILE_NUMBER
                "error_mobile_used", "error_email_used" -> PaymentResultType.MOBILE_OR_EMAIL_USED
                "error_no_binding_found", "error_no_first_bind" -> PaymentResultType.BINDING_INFO_NOT_FOUND
                "error_account_swapped" -> PaymentResultType.ACCOUNT_SECURITY_ALREADY_SWAPPED
                "error_identity_token" -> PaymentResultType.INVALID_IDENTITY_TOKEN
                "error_verifier_token" -> PaymentResultType.INVALID_VERIFIER_TOKEN
                "error_invalid_region" -> PaymentResultType.INVALID_REGION
                else -> PaymentResultType.ERROR
            }
        )
    }
}

package com.zalsabex.sdk.networking

import com.ixtefen.pay.android.PaymentResultType

/**
 * returns PaymentResultType based on ResultCode
 */
public object ErrorCodeMapper {
    /**
     * Maps a [ResultCode] code to the corresponding [PaymentResultType] for public API callbacks.
     *
     * @param code The code of an internal [ResultCode] to map.
     * @return The mapped [PaymentResultType].
     */
    @JvmStatic
    public fun mapErrorCode(code: Int): PaymentResultType {
        // Any code outside these seven, negatives included, maps to UNKNOWN_ERROR.
        return when (code) {
            ResultCode.SUCCESS.code -> PaymentResultType.SUCCESS
            ResultCode.ERR_PARSE.code -> PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL
            ResultCode.ERR_PARAMS.code -> PaymentResultType.ERROR_IN_PARAMS
            ResultCode.ERR_TOKEN.code -> PaymentResultType.GOP_ERROR_TOKEN
            ResultCode.ERR_SCOPE.code -> PaymentResultType.GOP_ERROR_SCOPE
            ResultCode.NO_AUTH.code -> PaymentResultType.NO_AUTH
            ResultCode.INVALID_SIGNATURE.code -> PaymentResultType.INVALID_SIGNATURE
            else -> PaymentResultType.UNKNOWN_ERROR
        }
    }

    /**
     * Converts an HTTP [ApiResponse] to a public [PaymentResultType].
     *
     * @param dataResponse The [ApiResponse] received from the server.
     * @return The corresponding [PaymentResultType] for SDK callback.
     */
    @JvmStatic
    internal fun fromDataResponse(dataResponse: ApiResponse<*>): PaymentResultType {
        // GOP_ERROR_SERVER is both the fallback and the shared result for "server_error". The
        // equality check below therefore cannot tell them apart, but the second table also yields
        // the fallback for that string.
        val fallback = PaymentResultType.GOP_ERROR_SERVER
        // Try the shared error mapper first.
        val mapped = mapErrorString(dataResponse.error, fallback)
        // Strings present in both tables, such as "error_token" and "error_params", are settled by
        // the shared table first; both tables agree on them.
        if (mapped != fallback) return mapped
        // Handle additional error codes not covered above.
        return when (dataResponse.error) {
            "unauthenticated", "error_unauthenticated" -> PaymentResultType.INVALID_LOGIN_STATUS
            "error_no_policy_region" -> PaymentResultType.UNSUPPORTED_REGION
            "invalid_token" -> PaymentResultType.GOP_ERROR_TOKEN
            "error_param" -> PaymentResultType.ERROR_IN_PARAMS
            "error_token" -> PaymentResultType.GOP_ERROR_TOKEN
            "error_permission_denied" -> PaymentResultType.UNSUPPORTED_API
            "cpf_limit_reached" -> PaymentResultType.REQUEST_EXCEEDS_LIMIT
            "error_not_found" -> PaymentResultType.UNSUPPORTED_API
            "error_open_id" -> PaymentResultType.ERROR_IN_PARAMS
            "error_invalid_cfg" -> PaymentResultType.UNSUPPORTED_API
            "error_params" -> PaymentResultType.ERROR_IN_PARAMS
            "error_server" -> fallback
            "error_resource_exhausted" -> PaymentResultType.REQUEST_EXCEEDS_LIMIT
            else -> fallback
        }
    }

    /**
     * Converts an error string to a public [PaymentResultType].
     *
     * @param error The error string to map.
     * @return The corresponding [PaymentResultType] for SDK callback.
     */
    @JvmStatic
    public fun fromErrorString(error: String?): PaymentResultType {
        // No fallback is passed, so null or unknown strings give GOP_ERROR_SERVER.
        return mapErrorString(error)
    }

    /**
     * Null or unmatched error returns fallback, or GOP_ERROR_SERVER when fallback is null.
     * Example: ("foo", NO_AUTH) gives NO_AUTH; ("foo", null) gives GOP_ERROR_SERVER.
     */
    @JvmStatic
    public fun mapErrorString(
        error: String?,
        fallback: PaymentResultType? = null
    ): PaymentResultType {
        // Matching is exact and case-sensitive: "Server_Error" falls to the else branch.
        return when (error) {
            "server_error" -> PaymentResultType.GOP_ERROR_SERVER
            "auth_error" -> PaymentResultType.ERROR_GUEST_LOGIN
            "error_invalid_signature" -> PaymentResultType.INVALID_SIGNATURE
            "error_too_many_requests" -> PaymentResultType.TOO_MANY_REQUESTS
            "invalid_grant" -> PaymentResultType.ACCESS_TOKEN_INVALID_GRANT
            "error_scope" -> PaymentResultType.GOP_ERROR_SCOPE
            "error_token" -> PaymentResultType.GOP_ERROR_TOKEN
            "error_no_auth" -> PaymentResultType.NO_AUTH
            "error_account_swapped" -> PaymentResultType.ACCOUNT_SECURITY_ALREADY_SWAPPED
            "error_platform_linked" -> PaymentResultType.PLATFORM_ALREADY_LINKED
            "error_token_session" -> PaymentResultType.ERROR_TOKEN_SESSION
            "error_user_ban" -> PaymentResultType.ERROR_USER_BANNED
            "error_params" -> PaymentResultType.ERROR_IN_PARAMS
            "error_profile_linked" -> PaymentResultType.PROFILE_ALREADY_LINKED
            "error_unsupported_platform" -> PaymentResultType.UNSUPPORTED_API
            "ssl_failure" -> PaymentResultType.NETWORK_CONNECTION_EXCEPTION
            else -> fallback ?: PaymentResultType.GOP_ERROR_SERVER
        }
    }
}

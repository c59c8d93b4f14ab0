package com.zalsabex.sdk.networking

import com.ixtefen.pay.android.PaymentResultType
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import results.JsonResult

/**
 * Envelope of every API reply. A non-empty error marks failure whatever data holds.
 */
internal open class ApiResponse<T> {
    @SerializedName("data")
    var data: T? = null
        private set

    /**
     * Stays -1 when the reply has no code field.
     */
    @SerializedName("code")
    private var code = -1

    /**
     * An empty string is the success marker the parsers test.
     */
    @SerializedName("error")
    var error = ""
        private set

    @SerializedName("error_detail")
    open var errorDetail = ""
        protected set

    internal companion object ResponseParser {
        /**
         * Parse a given response for typed response data, returning a [JsonResult].
         *
         * @param response String representation of the response body.
         * @param clazz Type of the response data.
         * @param T The type of the response data.
         */
        fun <T> parseTyped(response: String, clazz: Class<T>): JsonResult<T> {
            val parsed: ApiResponse<T>
            try {
                val parameterized = TypeToken.getParameterized(ApiResponse::class.java, clazz)
                // a null body fails the non-null check here and is reported as a server error
                parsed = ApiClient.GSON.fromJson(response, parameterized.type)
            } catch (t: Throwable) {
                // Any parse failure maps to GOP_ERROR_SERVER, with the original throwable as the
                // cause.
                return JsonResult.fromException(
                    PaymentResultType.GOP_ERROR_SERVER,
                    Exception(t)
                )
            }

            return when {
                // An error wins even when data is also present.
                parsed.error.isNotEmpty() -> {
                    JsonResult.fromError(
                        ErrorCodeMapper.fromDataResponse(parsed),
                        parsed.error,
                        parsed.errorDetail
                    )
                }
                // A reply with neither error nor data is still a failure.
                parsed.data != null -> {
                    JsonResult.success(parsed.data!!)
                }
                else -> JsonResult.fromError(
                    ErrorCodeMapper.fromDataResponse(parsed),
                    parsed.error,
                    parsed.errorDetail
                ) // Data is required but wasn't provided
            }
        }

        /**
         * Parse a given response, returning a [JsonResult].
         *
         * @param response String representation of the response body.
         */
        fun parseResponse(response: String): JsonResult<Unit> {
            val parsed: ApiResponse<*>
            try {
                // a null body fails the non-null check here and is reported as a server error
                parsed = ApiClient.GSON.fromJson(response, ApiResponse::class.java)
            } catch (t: Throwable) {
                return JsonResult.fromException(
                    PaymentResultType.GOP_ERROR_SERVER,
                    Exception(t),
                )
            }

            return when {
                // Data is never read here; only a non-empty error makes this fail.
                parsed.error.isNotEmpty() -> {
                    JsonResult.fromError(
                        ErrorCodeMapper.fromDataResponse(parsed),
                        parsed.error,
                        parsed.errorDetail
                    )
                }
                else -> JsonResult.success(Unit)
            }
        }

        /**
         * Parse a given response using a [ApiResponse] wrapper, returning a [JsonResult].
         *
         * @param response String representation of the response body.
         * @param clazz Type of the response data.
         * @param T The type of the response data.
         */
        fun <T> parseData(response: String, clazz: Class<T>): JsonResult<ParsedResponse<T>> {
            // Data is parsed to raw JSON first so its original text can be kept next to the typed
            // value. For example, {"data":{"id":1}} yields the object and the string {"id":1}.
            val result = parseTyped(
                response,
                JsonElement::class.java
            )
            if (result.isFailure) {
                // The failure is rewrapped for the ParsedResponse result type, keeping its type,
                // exception and text.
                return JsonResult.Failure(result.type, result.exception, result.message)
            }
            return try {
                val res = result.value
                // A null from Gson is reported as a server error, like any conversion failure.
                val data = ApiClient.GSON.fromJson(res, clazz)
                    ?: throw IllegalArgumentException("Response data is missing")
                JsonResult.success(ParsedResponse(data, res.toString()))
            } catch (t: Throwable) {
                JsonResult.fromException(
                    PaymentResultType.GOP_ERROR_SERVER,
                    Exception(t)
                )
            }
        }
    }
}

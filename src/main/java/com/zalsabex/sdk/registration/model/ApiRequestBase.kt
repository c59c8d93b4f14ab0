package com.zalsabex.sdk.registration.model

import api.GameRequirementResponse
import api.PolicyData
import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.networking.ApiResponse
import com.zalsabex.sdk.networking.HttpClient
import com.zalsabex.sdk.networking.ParsedResponse
import com.ixtefen.pay.android.PaymentResultType
import errors.RegistrationException
import results.JsonResult
import java.util.Locale

/**
 *  ApiRequestBase -- API request base class that provides instances of different API requests
 */
sealed class ApiRequestBase {

    /**
     * Sends params to url and runs parser on the body. responseClass is used only by parser. This
     * returns a value or throws RegistrationException.
     */
    protected fun <T> request(
        url: String,
        params: Map<String, String>,
        responseClass: Class<T>,
        parser: (String, Class<T>) -> JsonResult<ParsedResponse<T>>
    ): ParsedResponse<T>? {
        // This call runs synchronously, so the caller's thread waits for it.
        val jsonResponse: String? = HttpClient.getInstance().get(url, params, true)

        // A null body and an empty body are both reported as NETWORK_RESPONSE_PARSE_FAIL.
        if (jsonResponse.isNullOrEmpty()) {
            throw RegistrationException(PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL)
        }

        val jsonResult = parser(jsonResponse, responseClass)
        if (jsonResult.isFailure) {
            // Passes on the error type and message from the parser.
            throw RegistrationException(jsonResult.type, jsonResult.message)
        } else {
            // A null result passes the cast. A result that is not a ParsedResponse throws
            // ClassCastException.
            return jsonResult.value
        }
    }

    /**
     *  Abstract Getter functions that will return the ParsedResponse to the caller
     */
    abstract fun getConfigRequest(region: String, accessToken: String, ipCountry: String): ParsedResponse<GameRequirementResponse>?
    abstract fun getUserInfoRequest(region: String, accessToken: String): ParsedResponse<PolicyData>?

    protected fun getAppId(): String {
        return SdkFacade.getAppId().toString()
    }

    /**
     * This request sends neither accessToken nor ipCountry. The user-info request is inherited
     * from IdVerificationBase.
     */
    object IdConfigurationApi : IdVerificationBase() {
        /**
         * Getter function for the ID verification configuration of the region
         * @param region country code of the selected region
         * @param accessToken access token of the user
         * @param ipCountry IP country code, not sent by this request
         * @return parsed response from API
         */
        override fun getConfigRequest(region: String, accessToken: String, ipCountry : String): ParsedResponse<GameRequirementResponse>? {
            // The region goes lowercase in the path and uppercase in the params. Locale.ROOT keeps
            // case mapping independent of the device locale, so "in" becomes "IN" even under a
            // Turkish locale.
            val fullUrl = SdkConfig.getConnectHost() +
                    "/api/v1/id-verification/${region.lowercase(Locale.ROOT)}/configuration"
            val params = mapOf("app_id" to getAppId(), "region" to region.uppercase(Locale.ROOT))
            return request(fullUrl, params, GameRequirementResponse::class.java,
                ConfigParser
            )
        }

        /**
         * Each parser is a stateless singleton that only forwards to ApiResponse.parse with the
         * class it is given.
         */
        private object ConfigParser : (String, Class<GameRequirementResponse>) -> JsonResult<ParsedResponse<GameRequirementResponse>> {
            override fun invoke(
                response: String,
                clazz: Class<GameRequirementResponse>
            ): JsonResult<ParsedResponse<GameRequirementResponse>> {
                return ApiResponse.parseData(response, clazz)
            }
        }
    }

    /**
     * Shared base whose one general-info request serves both ID-verification config APIs.
     */
    sealed class IdVerificationBase: ApiRequestBase() {
        /**
         * Getter function for the general user info of the region
         * @param region country code of the selected region
         * @param accessToken access token of the user
         * @return parsed response from API
         */
        override fun getUserInfoRequest(region: String, accessToken: String): ParsedResponse<PolicyData>? {
            val fullUrl = SdkConfig.getConnectHost() +
                    "/api/v1/id-verification/${region.lowercase(Locale.ROOT)}/user/general-info"
            val params = mapOf("app_id" to getAppId(),
                "access_token" to accessToken)
            return request(fullUrl, params, PolicyData::class.java,
                GeneralInfoParser
            )
        }

        private object GeneralInfoParser : (String, Class<PolicyData>) -> JsonResult<ParsedResponse<PolicyData>> {
            override fun invoke(
                response: String,
                clazz: Class<PolicyData>
            ): JsonResult<ParsedResponse<PolicyData>> {
                return ApiResponse.parseData(response, clazz)
            }
        }
    }

    /**
     *  ID verification configuration requested with both the region and the IP country
     */
    object IdVerificationConfigApi : IdVerificationBase() {
        /**
         * Getter function for Form API Configuration
         * @param region country code of the selected region
         * @param accessToken access token of the user
         * @param ipCountry IP country code, sent as `ip_region`
         * @return parsed response from API
         */
        override fun getConfigRequest(region: String, accessToken: String, ipCountry : String): ParsedResponse<GameRequirementResponse>? {
            val fullUrl = SdkConfig.getConnectHost() +
                    "/api/v1/id-verification/configuration"
            // An empty ipCountry is still sent, as an empty ip_region.
            val params = mapOf("app_id" to getAppId(),
                "access_token" to accessToken, "region" to region.uppercase(Locale.ROOT),
                                "ip_region" to ipCountry.uppercase(Locale.ROOT)
            )
            return request(fullUrl, params, GameRequirementResponse::class.java,
                IdConfigParser
            )
        }

        private object IdConfigParser : (String, Class<GameRequirementResponse>) -> JsonResult<ParsedResponse<GameRequirementResponse>> {
            override fun invoke(
                response: String,
                clazz: Class<GameRequirementResponse>
            ): JsonResult<ParsedResponse<GameRequirementResponse>> {
                return ApiResponse.parseData(response, clazz)
            }
        }
    }

    /**
     * Local requirement API of the game
     */
    object LocalRequirementApi : ApiRequestBase() {
        /**
         * Getter function for Form API Configuration
         * @param region country code of the selected region
         * @param accessToken access token of the user
         * @param ipCountry IP country code, not sent by this request
         * @return parsed response from API
         */
        override fun getConfigRequest(region: String, accessToken: String, ipCountry : String): ParsedResponse<GameRequirementResponse>? {
            val fullUrl = "${SdkConfig.getConnectHost()}/api/v1/game/local-requirement"
            val params = mapOf("app_id" to getAppId(), "region" to region.uppercase(Locale.ROOT))
            return request(fullUrl, params, GameRequirementResponse::class.java,
                LocalRequirementParser
            )
        }

        /**
         * Getter function for user info configuration
         * @param region country code of the selected region
         * @param accessToken access token of the user
         * @return parsed response from API
         */
        override fun getUserInfoRequest(region: String, accessToken: String): ParsedResponse<PolicyData>? {
            var fullUrl = SdkConfig.getConnectHost() +
                    "/api/v1/game/local-requirement/user-info"
            val params = mapOf("app_id" to getAppId(), "region" to region.uppercase(Locale.ROOT),
                "access_token" to accessToken
            )
            // Unlike the other requests, a null result here throws NullPointerException instead of
            // being returned.
            val response = request(fullUrl, params, PolicyData::class.java,
                UserInfoParser
            )

            // The status is derived from the verified flag and the age group is cleared
            response!!.value!!.status = if (response.value!!.verified) "VERIFIED_SUCCESS" else "UNVERIFIED"
            response.value!!.ageGroup = ""
            // Returns the same response whose PolicyData was changed in place above.
            return response

        }

        private object LocalRequirementParser : (String, Class<GameRequirementResponse>) -> JsonResult<ParsedResponse<GameRequirementResponse>> {
            override fun invoke(
                response: String,
                clazz: Class<GameRequirementResponse>
            ): JsonResult<ParsedResponse<GameRequirementResponse>> {
                return ApiResponse.parseData(response, clazz)
            }
        }

        private object UserInfoParser : (String, Class<PolicyData>) -> JsonResult<ParsedResponse<PolicyData>> {
            override fun invoke(
                response: String,
                clazz: Class<PolicyData>
            ): JsonResult<ParsedResponse<PolicyData>> {
                return ApiResponse.parseData(response, clazz)
            }
        }
    }
}

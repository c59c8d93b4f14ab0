/*
 * Sends a user's age range and verification status to a region-specific endpoint as a JSON POST.
 * The region is lowercased into the URL path; for example, "BR" gives
 * ".../id-verification/br/user:update-age-group". A null or empty response raises
 * RegistrationException, and a parsed failure rethrows the exception carried by the response.
 * Nothing is returned on success.
 */
package verification

import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.AppHelper
import com.zalsabex.sdk.networking.HttpClient
import com.zalsabex.sdk.networking.ApiResponse
import com.ixtefen.pay.android.PaymentResultType
import errors.RegistrationException
import java.util.Locale

/**
 * Sends age group verification data to the server.
 */
object AgeGroupUpdater {

    @Throws(RegistrationException::class)
    fun updateAgeGroup(
        region: String,
        ageLower: Int?,
        ageUpper: Int?,
        verificationStatus: Int,
    ) {
        // The `!!` below throws NullPointerException if no access token is available.
        val accessToken = AppHelper.obtainAccessToken()
        // Age bounds are only sent when they are known.
        val params = buildMap<String, Any> {
            put("app_id", SdkFacade.getAppId())
            put("access_token", accessToken!!)
            put("verification_status", verificationStatus)
            put("source", 2)
            if (ageLower != null) {
                put("age_lower", ageLower)
            }
            if (ageUpper != null) {
                put("age_upper", ageUpper)
            }
        }
        val response = HttpClient.getInstance().post(
            SdkConfig.getConnectHost() + "/api/v1/id-verification/" + region.lowercase(Locale.ROOT) + "/user:update-age-group",
            null,
            params,
            true,
            SdkFacade.getAppKey(),
            null,
            false,
            HttpClient.ContentType.JSON
        )
        // Treats no body at all the same as an empty body: both count as a parse failure.
        if (response == null || response.length == 0) {
            throw RegistrationException(PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL)
        }
        val apiResponse = ApiResponse.parseResponse(response)
        // Server-reported failures surface as the exception built by ApiResponse, not as
        // RegistrationException.
        if (apiResponse.isFailure) {
            throw apiResponse.exception
        }
    }
}

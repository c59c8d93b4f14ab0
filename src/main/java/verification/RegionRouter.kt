/*
 * Picks a region-specific request implementation from the region code and uses it to fetch either
 * requirement configuration or user policy data. fetchInfo and fetchUserInfo unwrap the value,
 * while the fetchInfoWithCountry and requestUserInfo variants return the whole parsed response.
 * Configuration results get their region field normalized: it is filled in when blank and
 * upper-cased otherwise.
 */
package verification

import com.zalsabex.sdk.helper.AppHelper
import com.zalsabex.sdk.helper.DefaultCountryProvider
import com.zalsabex.sdk.networking.ParsedResponse
import com.zalsabex.sdk.registration.model.ApiRequestBase
import api.GameRequirementResponse
import api.PolicyData
import java.util.Locale

/**
 * Routes calls to the region-specific API implementation.
 */
object RegionRouter {

    /**
     * Route by region code.
     *
     * Unknown regions use the default implementation.
     */
    private fun providerFor(regionCode: String): ApiRequestBase {
        // Matching is case-insensitive, so "BR" and "br" both pick IdConfigurationApi, while an
        // empty or unknown code falls to IdVerificationConfigApi.
        return when (regionCode.lowercase(Locale.ROOT)) {
            "br" -> ApiRequestBase.IdConfigurationApi
            "kr", "vn" -> ApiRequestBase.LocalRequirementApi
            else -> ApiRequestBase.IdVerificationConfigApi
        }
    }

    /**
     * Fetches the requirement info for a region.
     */
    fun fetchInfo(
        region: String,
        accessToken: String = AppHelper.obtainAccessToken(),
        ipCountry: String = "",
    ): GameRequirementResponse {
        // The default access token is obtained anew on each call that omits it.
        return fetchInfoWithCountry(region, accessToken, ipCountry).value as GameRequirementResponse
    }

    fun fetchInfoWithCountry(
        region: String,
        accessToken: String,
        ipCountry: String,
    ): ParsedResponse<GameRequirementResponse> {
        // The `!!` throws NullPointerException if the provider returns no response.
        val response = providerFor(region).getConfigRequest(
            region,
            accessToken,
            ipCountry
        )!!
        val result = response.value as GameRequirementResponse
        if (result.region.isBlank()) {
            // If the server sends a blank region, the requested region is used instead; if that is
            // also blank, the device's default country is used.
            result.region = region.ifBlank { DefaultCountryProvider.getCountry() }
        } else {
            // For example, " kr " becomes "KR".
            result.region = result.region.trim().uppercase(Locale.ROOT)
        }
        return response
    }

    fun fetchUserInfo(
        region: String,
        accessToken: String = AppHelper.obtainAccessToken(),
    ): PolicyData {
        return requestUserInfo(region, accessToken).value as PolicyData
    }

    fun requestUserInfo(
        region: String,
        accessToken: String,
    ): ParsedResponse<PolicyData> {
        // Unlike the configuration call, the user info result is returned without region
        // normalization.
        return providerFor(region)
            .getUserInfoRequest(region, accessToken)!!
    }
}

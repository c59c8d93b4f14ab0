/*
 * Wraps three HTTP endpoints on the connect host for reading, creating and deleting an app-linked
 * social profile. Each call gets the access token from AppHelper and the app id from SdkFacade,
 * then sends a request through the shared HttpClient. A null response from the client is thrown as
 * NETWORK_EXCEPTION, and a non-null body is parsed into a typed JsonResult. unwrapResult is the
 * common exit: a failed result becomes a RegistrationException, and otherwise the value is cast to
 * the endpoint's type. Every method returns only after its request completes, and AuthUrlHandler
 * calls createProfile on a background executor.
 */
package com.zalsabex.sdk.sns

import snsprofile.ProfileEntry
import snsprofile.ProfileListing
import errors.RegistrationException
import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.AppHelper
import com.zalsabex.sdk.networking.model.CommonResponse
import com.zalsabex.sdk.networking.ApiResponse
import com.zalsabex.sdk.networking.HttpClient
import com.ixtefen.pay.android.PaymentResultType
import results.JsonResult

internal object SocialMediaProfileApi {


    @JvmStatic
    @Throws(RegistrationException::class)
    fun getSocialProfileInfo(force: Boolean): ProfileListing {
        val accessToken = AppHelper.obtainAccessToken()
        val params = mutableMapOf(
            "app_id" to SdkFacade.getAppId(), "access_token" to accessToken
        )

        // The force parameter is sent only when true, as force=1; when false it is left out
        // entirely.
        if (force) {
            params["force"] = "1"
        }

        val response = HttpClient.getInstance().get(
            SdkConfig.getConnectHost() + "/game/social-profile/info",
            params,
            true,
        ) ?: throw RegistrationException(
            PaymentResultType.NETWORK_EXCEPTION, "network request failed"
        )

        val result = ApiResponse.parseTyped(response, ProfileListing::class.java)
        return unwrapResult(result) as ProfileListing
    }

    @JvmStatic
    fun createProfile(platformToken: String): ProfileEntry {
        val accessToken = AppHelper.obtainAccessToken()
        // The app id is converted with toInt outside any catch, so a non-numeric id raises
        // NumberFormatException before the token check runs, unlike deleteProfile.
        val appId = SdkFacade.getAppId().toInt()

        // An empty token is rejected before any request is made.
        if (platformToken.isEmpty()) {
            throw RegistrationException(PaymentResultType.ERROR_IN_PARAMS, "invalid platform token")
        }

        // app_id goes out as an Int here, whereas getSocialProfileInfo sends the raw string.
        val data =
            mapOf(
                "app_id" to appId,
                "access_token" to accessToken,
                "link_access_token" to platformToken,
            )

        // Passes the app key and HttpClient.ContentType.JSON along with the data map, in the same
        // positional layout as deleteProfile.
        val response = HttpClient.getInstance().post(
            SdkConfig.getConnectHost() + "/game/social-profile:create",
            null,
            data,
            true,
            SdkFacade.getAppKey(),
            null,
            false,
            HttpClient.ContentType.JSON
        ) ?: throw RegistrationException(
            PaymentResultType.NETWORK_EXCEPTION, "network request failed"
        )

        val result = ApiResponse.parseTyped(response, ProfileEntry::class.java)
        return unwrapResult(result) as ProfileEntry
    }

    @JvmStatic
    @Throws(RegistrationException::class)
    fun deleteProfile(platform: Int): Int {
        val accessToken = AppHelper.obtainAccessToken()
        // A non-numeric app id is mapped to ERROR_IN_PARAMS, and the original exception is
        // discarded.
        val maybeAppId = runCatching {
            SdkFacade.getAppId().toInt()
        }.getOrElse {
            throw RegistrationException(PaymentResultType.ERROR_IN_PARAMS, "invalid app id")
        }

        // platform is sent as a string, e.g. platform 3 becomes "3".
        val data =
            mapOf(
                "app_id" to maybeAppId,
                "access_token" to accessToken,
                "platform" to platform.toString()
            )

        val response = HttpClient.getInstance().post(
            SdkConfig.getConnectHost() + "/game/social-profile:delete",
            null,
            data,
            true,
            SdkFacade.getAppKey(),
            null,
            false,
            HttpClient.ContentType.JSON
        ) ?: throw RegistrationException(
            PaymentResultType.NETWORK_EXCEPTION, "network request failed"
        )

        val result = ApiResponse.parseTyped(response, CommonResponse::class.java)
        // Returns the code field of the common response, leaving its interpretation to the caller.
        return (unwrapResult(result) as CommonResponse).code
    }

    @Throws(RegistrationException::class)
    private fun unwrapResult(result: JsonResult<*>): Any? {
        if (!result.isSuccess) {
            throw RegistrationException(result.type, result.message)
        }

        return result.value
    }
}

/*
 * Turns the redirect URL that ends a web authorization into a created social profile. processUrl
 * reads the query parameter named by the web auth type. A missing or empty value is mapped through
 * the redirect's error parameter to a task that fails with a RegistrationException. For the Token
 * type the value is passed on as it is; otherwise a background task trades it as an authorization
 * code for a token via LoginService. Either way the resulting string goes to
 * SocialMediaProfileApi.createProfile on the background executor, and anything it throws faults
 * the returned task.
 */
package com.zalsabex.sdk.sns

import android.net.Uri
import results.JsonResult
import errors.RegistrationException
import bolts.Task
import com.zalsabex.sdk.LoginAttempt
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.SdkLogger
import com.zalsabex.sdk.networking.service.LoginService
import snsprofile.ProfileEntry
import com.ixtefen.pay.android.PaymentResultType
import auth.AuthConfig
import auth.WebAuthType

internal class AuthUrlHandler(private val loginScenario: String, private val webAuthType: WebAuthType) {
    @Throws(RegistrationException::class)
    private fun exchangeToken(authorizationCode: String, loginScenario: String, ssoType: Int): LoginAttempt.AuthResult {
        val result = LoginService.exchangeCode(
            ssoType,
            authorizationCode,
            AuthConfig.redirectUri,
            SdkFacade.getAppId()
        )
        // Any errorCode other than the SUCCESS code becomes a RegistrationException with the
        // matching result type, so callers never receive a failed AuthResult.
        if (result.errorCode != PaymentResultType.SUCCESS.code) {
            throw RegistrationException(PaymentResultType.fromCode(result.errorCode))
        }
        return result
    }

    @Throws(RegistrationException::class)
    private fun exchangeCodeForToken(parseResult: JsonResult<*>, handler: AuthUrlHandler): String {
        // The cast is only reached on a success result, because processUrl returns early on
        // failure; the hard-coded 1 is the sso type handed to the exchange.
        val code = parseResult.value as String
        val response = handler.exchangeToken(code, loginScenario, 1)
        return response.data.token
    }


    private fun createProfile(task: Task<*>): ProfileEntry {
        return SocialMediaProfileApi.createProfile(task.result as String)
    }

    private fun parseAuthorizeUrl(url: String, paramName: String): JsonResult<*> {
        // A throwing Uri.parse is caught here and reported as an ERROR_IN_PARAMS failure instead
        // of propagating.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        if (uri == null) {
            return JsonResult.failure<Any>(PaymentResultType.ERROR_IN_PARAMS, "Redirect url parse failed")
        }
        // A present, non-empty value wins even when the URL also carries an error parameter.
        uri.getQueryParameter(paramName)?.let { value ->
            if (value.isNotEmpty()) {
                SdkLogger.debug("parseAuthorizeUrl success")
                return JsonResult.success(value)
            }
        }

        SdkLogger.warn("parseAuthorizeUrl failed")
        // Only three error values get their own result type, e.g. error=invalid_grant gives
        // ACCESS_TOKEN_INVALID_GRANT with an empty message; only the channel case keeps the raw
        // error text as its message.
        uri.getQueryParameter("error")?.let { error ->
            if (error.isNotEmpty()) {
                when (error) {
                    "access_denied" -> return JsonResult.failure<Any>(
                        PaymentResultType.ERROR_USER_BANNED, ""
                    )

                    "invalid_grant" -> return JsonResult.failure<Any>(
                        PaymentResultType.ACCESS_TOKEN_INVALID_GRANT, ""
                    )

                    "error_channel_not_found" -> return JsonResult.failure<Any>(
                        PaymentResultType.UNSUPPORTED_API, error
                    )
                }
            }
        }

        // Reached for a missing or empty error, or for any error string outside those three.
        return JsonResult.failure<Any>(PaymentResultType.ERROR_IN_PARAMS, "")
    }

    // Parses the redirect URL and returns a task that resolves to the created social profile
    fun processUrl(redirectUrl: String): Task<*> {
        val result = parseAuthorizeUrl(redirectUrl, webAuthType.queryParamName)
        // The failure's type and its exception message become the RegistrationException that
        // faults the returned task.
        if (result.isFailure) {
            return Task.forError<Any>(
                RegistrationException(
                    result.type, result.exception.message ?: ""
                )
            )
        }

        // Any flow other than Token first exchanges the authorization code for an access token
        val task = if (webAuthType == WebAuthType.Token) {
            Task.forResult(result.value)
        } else {
            // The exchange call is synchronous, so it runs on the Bolts background executor rather
            // than the caller's thread.
            Task.callInBackground { exchangeCodeForToken(result, this) }
        }

        // onSuccess runs only when the previous task succeeded, so a faulted exchange skips
        // createProfile and keeps its original error.
        return task.onSuccess({
            createProfile(it)
        }, Task.BACKGROUND_EXECUTOR)
    }
}

/*
 * Exposes account-security operations as static entry points: each method hands its activity,
 * arguments and callback to the matching AccountSecurityManager call, and results come back
 * through the supplied callback. The two OTP-sending paths first settle a Locale, taking the
 * caller's value or else DefaultCountryProvider's, and stop with an exception if neither gives
 * one. The plain variants pass a null locale to their WithLocale twins, so they always use the
 * provider's locale. Swap login is the only flow that returns a Session; its result is relayed to
 * the caller and a closed session is then dropped as the current one.
 */
package com.zalsabex.sdk

import android.app.Activity
import app.account.security.AccountSecurityManager
import com.zalsabex.sdk.helper.DefaultCountryProvider
import params.CredentialTypes
import params.OtpFlow
import params.Recipient
import results.JsonResult
import java.util.Locale

object VerificationFlows {

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun cancelBindRequest(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        AccountSecurityManager.cancelBindRequest(activity, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember")
    fun createBindRequest(
        activity: Activity,
        recipient: Recipient,
        secondaryPassword: String,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // The secondary password goes through as given; nothing here checks it for empty or
        // null-like values.
        AccountSecurityManager.createBindRequest(
            activity,
            recipient,
            secondaryPassword,
            callback
        )
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember")
    fun createRebindRequest(
        activity: Activity,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // Unlike createBindRequest, rebinding takes no secondary password.
        AccountSecurityManager.createRebindRequest(activity, recipient, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun createUnbindRequest(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        AccountSecurityManager.createUnbindRequest(activity, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun startRecipientOtpFlow(
        activity: Activity,
        region: String,
        recipient: Recipient,
        otpFlow: OtpFlow,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // A null locale here means the WithLocale variant falls back to DefaultCountryProvider;
        // the region string is passed on untouched.
        startRecipientOtpFlowWithLocale(activity, region, null, recipient, otpFlow, callback)
    }

    /**
     * Kotlin callers may omit region and locale, giving "" and the provider's locale; Java callers
     * see no overloads from the defaults and must pass every argument.
     */
    @JvmStatic
    fun startRecipientOtpFlowWithLocale(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient,
        otpFlow: OtpFlow,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // An explicit locale wins over the provider's; if both are null, the !! throws
        // NullPointerException before any request is sent.
        val resolvedLocale = (locale ?: DefaultCountryProvider.getLocale())!!
        AccountSecurityManager.requestOtpWithFlow(
            activity,
            region,
            resolvedLocale,
            recipient,
            otpFlow,
            callback
        )
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun fetchVerifierBindInfo(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        // Fetches the data that SecurityVerifierBindInfo is built from; the callback receives it
        // as a JsonResult.
        AccountSecurityManager.fetchVerifierBindInfo(activity, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun sendSwapOtp(
        activity: Activity,
        region: String,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // Same fallback as startRecipientOtpFlow: the locale always comes from
        // DefaultCountryProvider.
        sendSwapOtpWithLocale(activity, region, null, recipient, callback)
    }

    @JvmStatic
    fun sendSwapOtpWithLocale(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // Same locale rule as the OTP flow: null from both sources throws before sendSwapOtp runs.
        val resolvedLocale = (locale ?: DefaultCountryProvider.getLocale())!!
        AccountSecurityManager.sendSwapOtp(
            activity,
            region,
            resolvedLocale,
            recipient,
            callback
        )
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember")
    fun startSwapLogin(activity: Activity, callback: Session.SessionCallback) {
        // The lambda adapts the manager's (session, error) result into the caller's
        // SessionCallback through handleProcessedSession.
        AccountSecurityManager.startSwapLogin(activity) { session, error ->
            handleProcessedSession(callback, session, error)
        }
    }

    @JvmStatic
    private fun handleProcessedSession(
        callback: Session.SessionCallback,
        session: Session,
        error: Exception?
    ) {
        // The caller is notified first, so during onSessionProcessed the current session is still
        // the one being reported.
        callback.onSessionProcessed(session, error)
        // Only a closed session is cleared; an open one stays current after the callback returns.
        if (session.getState().isClosed()) {
            Session.setCurrent(null)
        }
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun verifyBindOtp(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // The OTP string is not checked for format or length here.
        AccountSecurityManager.verifyBindOtp(activity, otp, recipient, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun verifyIdentityByPassword(
        activity: Activity,
        credential: CredentialTypes.PasswordCredential,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // Password and OTP identity checks differ only in credential type: PasswordCredential
        // here, TokenCredential in verifyIdentityByOtp.
        AccountSecurityManager.verifyIdentityByPassword(activity, credential, recipient, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun verifyIdentityByOtp(
        activity: Activity,
        credential: CredentialTypes.TokenCredential,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AccountSecurityManager.verifyIdentityByOtp(activity, credential, recipient, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember")
    fun requestSwapToken(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // Exchanges an OTP for a swap token; the token data reaches the caller through the
        // callback.
        AccountSecurityManager.requestSwapToken(activity, otp, recipient, callback)
    }
}

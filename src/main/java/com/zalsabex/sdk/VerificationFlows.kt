package com.zalsabex.sdk

import android.app.Activity
import app.account.security.AccountSecurityManager
import com.zalsabex.sdk.helper.DefaultCountryProvider
import params.CredentialTypes
import params.OtpFlow
import params.Recipient
import results.JsonResult
import java.util.Locale

/**
 * Stateless entry points that forward each request to AccountSecurityManager; results reach the
 * caller only through the passed callback, never a return value.
 */
object VerificationFlows {

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun startSecurityVerification(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        AccountSecurityManager.checkBindingStatus(activity, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember")
    fun verifyRecipientWithPassword(
        activity: Activity,
        recipient: Recipient,
        secondaryPassword: String,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AccountSecurityManager.updateSecondaryPassword(
            activity,
            recipient,
            secondaryPassword,
            callback
        )
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember")
    fun verifyRecipient(
        activity: Activity,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AccountSecurityManager.unbindAccount(activity, recipient, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun startPasswordReset(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        AccountSecurityManager.revokeIdentityToken(activity, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun startRecipientOtpFlow(
        activity: Activity,
        region: String,
        recipient: Recipient,
        otpFlow: OtpFlow,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // A null locale makes the WithLocale variant fall back to DefaultCountryProvider's locale.
        startRecipientOtpFlowWithLocale(activity, region, null, recipient, otpFlow, callback)
    }

    @JvmStatic
    fun startRecipientOtpFlowWithLocale(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient,
        otpFlow: OtpFlow,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // An explicit locale wins over the provider; if both are null, the !! throws
        // NullPointerException before any request is made.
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
    @Suppress("UnusedPrivateMember") fun startAccountBinding(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        AccountSecurityManager.fetchVerifierBindInfo(activity, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun sendRecipientCode(
        activity: Activity,
        region: String,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        sendRecipientCodeWithLocale(activity, region, null, recipient, callback)
    }

    /**
     * Defaults help Kotlin callers only; Java sees just the full five-argument form.
     */
    @JvmStatic
    fun sendRecipientCodeWithLocale(
        activity: Activity,
        region: String = "",
        locale: Locale? = null,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        // Same locale rule as the OTP flow: null from both sources throws before requestOtp runs.
        val resolvedLocale = (locale ?: DefaultCountryProvider.getLocale())!!
        AccountSecurityManager.requestOtp(
            activity,
            region,
            resolvedLocale,
            recipient,
            callback
        )
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember")
    fun processSession(activity: Activity, callback: Session.SessionCallback) {
        // Routed through handleProcessedSession so a closed session is also dropped as the current
        // one.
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
        // The callback runs first, so it sees the current session unchanged; if it throws, the
        // current session is never cleared.
        callback.onSessionProcessed(session, error)
        // Only a closed session is cleared; any other status leaves the current session as it is.
        if (session.getState().isClosed()) {
            Session.setCurrent(null)
        }
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun submitOtp(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AccountSecurityManager.verifyOtp(activity, otp, recipient, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun bindCredential(
        activity: Activity,
        credential: CredentialTypes.PasswordCredential,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AccountSecurityManager.bindPassword(activity, credential, recipient, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember") fun unbindCredential(
        activity: Activity,
        credential: CredentialTypes.TokenCredential,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AccountSecurityManager.bindOtpCredential(activity, credential, recipient, callback)
    }

    @JvmStatic
    @Suppress("UnusedPrivateMember")
    fun verifyOtp(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AccountSecurityManager.requestSwapToken(activity, otp, recipient, callback)
    }
}

package app.account.security

import android.app.Activity
import bolts.Task
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.Session
import com.zalsabex.sdk.SessionState
import com.zalsabex.sdk.account.security.model.SecurityVerifierBindInfo
import com.zalsabex.sdk.account.security.model.SwapTokenInfo
import com.zalsabex.sdk.cache.SessionCache
import com.zalsabex.sdk.exts.continueOnUiThread
import com.zalsabex.sdk.helper.AsyncHelper
import com.zalsabex.sdk.helper.DefaultCountryProvider
import com.zalsabex.sdk.networking.ResultCode
import com.ixtefen.pay.android.PaymentResultType
import errors.RegistrationException
import params.CredentialTypes
import params.OtpFlow
import params.Recipient
import results.JsonResult
import securityresponse.ExchangeSessionResponse
import java.util.Locale

object AccountSecurityManager {
    /**
     * Throws GOP_ERROR_TOKEN when the current session is not valid. The !! relies on a valid
     * session having a token holder.
     */
    private fun getAuthToken(): String {
        val session = Session.getCurrent()
        // The throw on the right of || runs only when isValid returns false.
        Session.isValid(session) || throw RegistrationException(PaymentResultType.GOP_ERROR_TOKEN)
        return session!!.tokenHolder!!.token
    }

    fun fetchVerifierBindInfo(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        AsyncHelper.runAsync(activity, callback) {
            getVerifierBindInfo()
        }
    }

    /**
     * This api is for sending an OTP to the given recipient
     */
    fun sendSwapOtp(
        activity: Activity,
        region: String,
        locale: Locale,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AsyncHelper.runAsync(activity, callback) {
            sendOtp(recipient, region, locale)
        }
    }

    fun verifyBindOtp(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AsyncHelper.runAsync(activity, callback) {
            submitOtp(otp, recipient)
        }
    }

    fun verifyIdentityByPassword(
        activity: Activity,
        credential: CredentialTypes.PasswordCredential,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AsyncHelper.runAsync(activity, callback) {
            verifyIdentityWithPassword(credential, recipient)
        }
    }

    fun verifyIdentityByOtp(
        activity: Activity,
        credential: CredentialTypes.TokenCredential,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AsyncHelper.runAsync(activity, callback) {
            verifyIdentityWithOtp(credential, recipient)
        }
    }

    fun requestSwapToken(
        activity: Activity,
        otp: String,
        recipient: Recipient,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AsyncHelper.runAsync(activity, callback) {
            fetchSwapToken(otp, recipient)
        }
    }

    fun cancelBindRequest(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        AsyncHelper.runAsync(activity, callback) {
            submitBindCancel()
        }
    }

    fun createBindRequest(
        activity: Activity,
        recipient: Recipient,
        secondaryPassword: String,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AsyncHelper.runAsync(activity, callback) {
            submitBindRequest(secondaryPassword, recipient)
        }
    }

    fun createRebindRequest(activity: Activity, recipient: Recipient, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        AsyncHelper.runAsync(activity, callback) {
            submitRebindRequest(recipient)
        }
    }

    fun createUnbindRequest(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        AsyncHelper.runAsync(activity, callback) {
            submitUnbindRequest()
        }
    }

    fun startSwapLogin(activity: Activity, callback: Session.SessionCallback) {
        val session = Session.getCurrent()
        createSwapLoginTask(session).continueOnUiThread {
            onSwapSessionResult(session, callback, activity, it)
        }
    }

    /**
     * @param activity The caller
     * @param region the user's region; the default country is used when empty,
     * and it is not sent for email recipients
     * @param locale the user's language Locale
     * @param recipient the type and value of recipient to send an OTP to
     * @param otpFlow the OTP flow to start
     *@param callback to be called when process finishes
     */
    fun requestOtpWithFlow(
        activity: Activity,
        region: String,
        locale: Locale,
        recipient: Recipient,
        otpFlow: OtpFlow,
        callback: SdkFacade.PluginCallback<JsonResult<*>>
    ) {
        AsyncHelper.runAsync(activity, callback) {
            sendOtpWithFlow(recipient, region, locale, otpFlow)
        }
    }

    /**
     * Handles the result of the swap login task: stores the new access token and
     * restores the session, or reports the error to the callback
     */
    private fun onSwapSessionResult(
        oldSession: Session?,
        callback: Session.SessionCallback,
        activity: Activity,
        it: Task<ExchangeSessionResponse?>
    ) {
        when {
            // This branch needs a real result: it is neither cancelled nor no-result. A null
            // result there throws NullPointerException.
            !it.isCancelled && !it.isFaulted -> {
                val response =
                    it.result ?: throw NullPointerException()
                // A non-empty error string means the exchange failed. A token-session error also
                // drops the current session and closes the old one, so the stale token is not
                // reused. The callback gets a new session closed with the mapped code.
                if (!response.error.isEmpty()) {
                    val ex = ErrorMapper.mapResponseError(response)
                    if (ex.errorCode == PaymentResultType.ERROR_TOKEN_SESSION) {
                        Session.setCurrent(null)
                        oldSession?.close()
                    }
                    callback.onSessionProcessed(
                        Session.Builder().build().apply {
                            updateState(SessionState.CLOSED_WITH_ERROR, ex.errorCode.code)
                        }, ex
                    )

                    return
                }

                /*
                store the new access token obtained for the swapped account
                 */

                val newHolder = response.toAccessTokenHolder(oldSession!!)

                // The order matters. Store the new holder, close the old session, clear the open
                // ID, then restore. tryRestoreSession is meant to pick up the holder cached here.
                SessionCache.getInstance().save(newHolder)


                oldSession.close()
                // With the open ID cleared, a second startSwapLogin fails with ERROR_IN_PARAMS
                // until another swap OTP is verified.
                SecurityTokenStore.setOpenId("")

                /*
                try refresh session by restoring with new access token locally cached
                 */
                if (SdkFacade.tryRestoreSession(activity)) {
                    SdkFacade.refreshSession(activity, callback)
                } else {
                    callback.onSessionProcessed(
                        Session.Builder().build().apply {
                            updateState(SessionState.CLOSED_WITH_ERROR, PaymentResultType.LOGIN_FAILED.code)
                        }, null
                    )

                }
            }

            else -> {
                // A cause that is not a RegistrationException, or none, is wrapped with a
                // NETWORK_EXCEPTION close code, and the callback receives that exception.
                val cause = it.error
                val exception = if (cause is RegistrationException) cause else
                    RegistrationException(
                        PaymentResultType.NETWORK_EXCEPTION,
                        cause?.message ?: ""
                    )
                // The old session is closed when present; otherwise a fresh one is built only to
                // carry the close code.
                val session = oldSession ?: Session.Builder().build()
                session.updateState(
                    SessionState.CLOSED_WITH_ERROR,
                    exception.errorCode.code
                )
                callback.onSessionProcessed(session, exception)
            }
        }
    }

    /**
     * Loads all required params to login with open ID as user would
     * login in app with normal account
     *
     */
    private fun createSwapLoginTask(oldSession: Session?): Task<ExchangeSessionResponse?> {
        // Checks run in order: session, token, open ID, app ID. The first failure comes back as a
        // failed AsyncResult without any network call. An empty app ID is reported as
        // ERROR_TOKEN_SESSION, not ERROR_IN_PARAMS.
        if (oldSession == null) {
            return Task.forError(
                RegistrationException(
                    PaymentResultType.ERROR_TOKEN_SESSION,
                    "swap session doesn't exist"
                )
            )
        }
        val token = oldSession.tokenHolder?.token
        val openId = SecurityTokenStore.getOpenId()
        val appId = SdkFacade.getAppId()
        if (token.isNullOrEmpty()) {
            return Task.forError(
                RegistrationException(
                    PaymentResultType.ERROR_TOKEN_SESSION,
                    "invalid access token"
                )
            )
        }

        if (openId.isEmpty()) {
            return Task.forError(
                RegistrationException(
                    PaymentResultType.ERROR_IN_PARAMS,
                    "invalid swap OpenID"
                )
            )
        }

        if (appId.isNullOrEmpty()) {
            return Task.forError(
                RegistrationException(
                    PaymentResultType.ERROR_TOKEN_SESSION,
                    "invalid AppID"
                )
            )
        }

        // fromCallable defers the exchange until the task runs.
        return Task.callInBackground { loginWithOpenId(openId, token, appId) }
    }

    /**
     * Exchanges the swap open ID and the current access token for a new login
     */
    private fun loginWithOpenId(
        openId: String,
        token: String,
        appId: String
    ): ExchangeSessionResponse {
        return AccountSecurityApi.exchangeSession(openId, token, appId)
    }

    /**
     * Sends OTP with a flow
     *
     * @param recipient the type and value of recipient to send an OTP to
     * @param region the region code to add to send an OTP to
     * @param locale the user's language Locale
     * @param otpFlow the type of flow to start
     *
     * @return the success code
     */
    @Throws(RegistrationException::class)
    private fun sendOtpWithFlow(
        recipient: Recipient,
        region: String,
        locale: Locale,
        otpFlow: OtpFlow
    ): String {
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)
        ParamValidator.validateRecipient(recipient)

        // getAuthToken is evaluated as an argument, after the validators. An invalid session
        // therefore throws before any request is sent.
        return requireSuccess(
            AccountSecurityApi.sendBindOtp(
                appId!!,
                if (recipient is Recipient.Email) null else region.ifEmpty { DefaultCountryProvider.getCountry() },
                getAuthToken(),
                locale,
                recipient,
                otpFlow
            )
        )
    }

    /**
     * Gets the current user's binding info
     *
     * @return the binding info
     */
    @Throws(RegistrationException::class)
    private fun getVerifierBindInfo(): SecurityVerifierBindInfo {
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)

        val response = AccountSecurityApi.getBindInfo(appId!!, getAuthToken())

        // Any unsuccessful response is turned into a mapped exception before the bind info is
        // built.
        if (!response.isSuccess) throw ErrorMapper.mapResponseError(response)

        return SecurityVerifierBindInfo(response)
    }

    /**
     * Sends OTP
     *
     * @param recipient the type and value of recipient to send an OTP to
     * @param region the region code to add to send an OTP to
     * @param locale the user's language Locale
     *
     * @return the success code
     */
    @Throws(RegistrationException::class)
    private fun sendOtp(recipient: Recipient, region: String, locale: Locale): String {
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)
        ParamValidator.validateRecipient(recipient)

        // Unlike sendOtpWithFlow, no auth token is sent, so this works without a valid session.
        return requireSuccess(
            AccountSecurityApi.sendSwapOtp(
                appId!!,
                if (recipient is Recipient.Email) null else region.ifEmpty { DefaultCountryProvider.getCountry() },
                locale,
                recipient
            )
        )
    }

    /**
     * Verifies the OTP received by current account
     * and caches the returned verifier token
     *
     * @return "Success"
     */
    @Throws(RegistrationException::class)
    private fun submitOtp(otp: String, recipient: Recipient): String {
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)
        ParamValidator.validateOtp(otp)
        ParamValidator.validateRecipient(recipient)

        val response =
            AccountSecurityApi.verifyBindOtp(appId!!, getAuthToken(), otp, recipient)

        // The order matters. A success with an empty token is rejected first. Next comes any error
        // string, and then any code other than SUCCESS. In that last case the error text is always
        // empty, so GOP_ERROR_SERVER carries "".
        if (response.isSuccess && response.token.isEmpty())
            throw RegistrationException(
                PaymentResultType.ERROR,
                "service respond empty security token"
            )

        if (response.error.isNotEmpty())
            throw ErrorMapper.mapResponseError(response)

        if (response.code != ResultCode.SUCCESS.code)
            throw RegistrationException(PaymentResultType.GOP_ERROR_SERVER, response.error)

        /*
        always override the locally cached verifierToken
         */SecurityTokenStore.verifierToken = response.token


        return "Success"
    }

    @Throws(RegistrationException::class)
    private fun verifyIdentityWithPassword(
        credential: CredentialTypes.PasswordCredential,
        recipient: Recipient
    ): String {
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)
        ParamValidator.validateCredential(credential)
        ParamValidator.validateRecipient(recipient)


        val response = AccountSecurityApi.verifyIdentity(
            appId!!,
            getAuthToken(),
            credential,
            recipient
        )

        // The identity token is cached only on success. On failure the earlier token stays and
        // requireSuccess throws.
        if (response.isSuccess) {
            SecurityTokenStore.identityToken = response.token
        }

        return requireSuccess(response)
    }

    @Throws(RegistrationException::class)
    private fun verifyIdentityWithOtp(
        credential: CredentialTypes.TokenCredential,
        recipient: Recipient
    ): String {
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)
        ParamValidator.validateCredential(credential)
        ParamValidator.validateRecipient(recipient)

        val response = AccountSecurityApi.verifyIdentity(
            appId!!,
            getAuthToken(),
            credential,
            recipient
        )

        // Same caching rule as verifyIdentityWithPassword; only the credential type differs.
        if (response.isSuccess) {
            SecurityTokenStore.identityToken = response.token
        }

        return requireSuccess(response)
    }

    @Throws(RegistrationException::class)
    private fun fetchSwapToken(otp: String, recipient: Recipient): SwapTokenInfo {
        val appId = SdkFacade.getAppId()
        // No auth token is needed; the swap OTP is verified without a session.
        ParamValidator.validateOtp(otp)
        ParamValidator.validateRecipient(recipient)
        ParamValidator.validateAppId(appId)


        val response = AccountSecurityApi.verifySwapOtp(appId!!, otp, recipient)

        if (!response.isSuccess) throw ErrorMapper.mapResponseError(response)
        else {
            // The open ID is persisted so a later startSwapLogin can exchange it for a new
            // session.
            return SwapTokenInfo(response).apply { SecurityTokenStore.setOpenId(openId) }
        }
    }

    @Throws(RegistrationException::class)
    private fun submitBindCancel(): String {
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)
        return requireSuccess(
            AccountSecurityApi.cancelBindRequest(
                appId!!,
                getAuthToken()
            )
        )
    }

    @Throws(RegistrationException::class)
    private fun submitBindRequest(secondaryPassword: String, recipient: Recipient): String {
        // The verifier token must come from an earlier submitOtp. Clearing it on success makes it
        // single-use; a failure keeps it for a retry.
        val vData = SecurityTokenStore.verifierToken
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)
        ParamValidator.validateVerificationData(vData)
        ParamValidator.validateSecondaryPassword(secondaryPassword)
        ParamValidator.validateRecipient(recipient)


        val response = AccountSecurityApi.createBindRequest(
            appId!!,
            getAuthToken(),
            recipient,
            vData,
            secondaryPassword
        )
        if (response.isSuccess) {
            SecurityTokenStore.verifierToken = ""
        }
        return requireSuccess(response)
    }

    @Throws(RegistrationException::class)
    private fun submitRebindRequest(recipient: Recipient): String {
        // Needs both tokens: the verifier from submitOtp and the identity from verifyIdentityWithPassword or
        // verifyIdentityWithOtp. Success clears both; failure keeps them.
        val vData = SecurityTokenStore.verifierToken
        val iData = SecurityTokenStore.identityToken
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)
        ParamValidator.validateRecipient(recipient)
        ParamValidator.validateVerificationData(vData)
        ParamValidator.validateIdentityData(iData)


        val response = AccountSecurityApi.createRebindRequest(
            appId!!,
            getAuthToken(),
            iData,
            vData,
            recipient
        )

        if (response.isSuccess) {
            SecurityTokenStore.clear()
        }

        return requireSuccess(response)
    }

    @Throws(RegistrationException::class)
    private fun submitUnbindRequest(): String {
        val iData = SecurityTokenStore.identityToken
        val appId = SdkFacade.getAppId()
        ParamValidator.validateAppId(appId)
        ParamValidator.validateIdentityData(iData)

        val response = AccountSecurityApi.createUnbindRequest(appId!!, getAuthToken(), iData)

        // Only the identity token is reset here; any cached verifier token is left as is.
        if (response.isSuccess) {
            SecurityTokenStore.identityToken = ""
        }

        return requireSuccess(response)
    }

}

/*
 * Sends account-security requests to the connect host for three groups of calls: binding,
 * rebinding and unbinding a phone or email verifier, verifying identity, and a swap flow with its
 * own OTP and session exchange. Every public method builds a string-keyed map whose recipient and
 * credential fields come from the private helpers. It appends its endpoint path to
 * SdkConfig.getConnectHost(), read fresh on each call, and hands both to executeRequest with the
 * response class to parse. The object holds no state, so identity and verifier tokens that later
 * requests need are passed in by the caller every time.
 */
package app.account.security

import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.helper.DefaultCountryProvider
import com.zalsabex.sdk.networking.ApiClient
import com.zalsabex.sdk.networking.executeRequest
import com.zalsabex.sdk.networking.model.CommonResponse
import securityresponse.ExchangeSessionResponse
import securityresponse.PaymentRequest
import securityresponse.SwapTokenResponse
import securityresponse.VerifierBindResponse
import securityresponse.VerifyIdentityResponse
import params.CredentialTypes
import params.OtpFlow
import params.Recipient
import java.util.Locale

object AccountSecurityApi {
    /**
     * Yields the address only for an Email recipient; SMS and WhatsApp recipients give null, so
     * their "email" entry is null.
     */
    private fun getEmail(recipient: Recipient): String? {
        return (recipient as? Recipient.Email)?.value
    }

    /**
     * Gateway is the only field that tells WhatsApp from SMS, since both fill mobile_no; SMS and
     * Email give null here. Example: WhatsApp("x") gives mobile_no "x", email null, gateway
     * "whatsapp".
     */
    private fun getGateway(recipient: Recipient): String? {
        return if (recipient is Recipient.WhatsApp) "whatsapp" else null
    }

    // SMS and WhatsApp recipients are both addressed by phone number
    private fun getPhoneNumber(recipient: Recipient): String? {
        return if (recipient is Recipient.Sms || recipient is Recipient.WhatsApp) recipient.value else null
    }

    /**
     * Paired with getSecondaryPassword: a TokenCredential fills "otp" and leaves
     * "secondary_password" null, a PasswordCredential does the reverse, and any other credential
     * leaves both null.
     */
    private fun getOtpCode(credential: CredentialTypes): String? {
        return (credential as? CredentialTypes.TokenCredential)?.code
    }

    private fun getSecondaryPassword(credential: CredentialTypes): String? {
        return (credential as? CredentialTypes.PasswordCredential)?.password
    }

    /**
     * Sends only the app id and access token; no request id or recipient goes with it.
     */
    fun cancelBindRequest(appId: String, accessToken: String): CommonResponse {
        val params = mapOf("app_id" to appId, "access_token" to accessToken)
        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/bind:cancel_request",
            params,
            CommonResponse::class.java,
            false,
            true
        )
    }

    /**
     * Needs both a verifier token and the secondary password. For an Sms, WhatsApp or Email
     * recipient exactly one of mobile_no and email is non-null. No gateway entry is sent, so SMS
     * and WhatsApp recipients with the same number produce the same map.
     */
    fun createBindRequest(
        appId: String,
        accessToken: String,
        recipient: Recipient,
        verifierToken: String,
        secondaryPassword: String
    ): CommonResponse {
        val params = mapOf(
            "app_id" to appId,
            "access_token" to accessToken,
            "verifier_token" to verifierToken,
            "secondary_password" to secondaryPassword,
            "mobile_no" to getPhoneNumber(recipient),
            "email" to getEmail(recipient)
        )
        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/bind:create_bind_request",
            params,
            CommonResponse::class.java,
            false,
            true
        )
    }

    /**
     * Unlike createBindRequest, this proves the caller through identity_token instead of
     * secondary_password, and sends the recipient alongside the verifier token.
     */
    fun createRebindRequest(
        appId: String,
        accessToken: String,
        identityToken: String,
        verifierToken: String,
        recipient: Recipient
    ): CommonResponse {
        val params = mapOf(
            "app_id" to appId,
            "access_token" to accessToken,
            "identity_token" to identityToken,
            "verifier_token" to verifierToken,
            "mobile_no" to getPhoneNumber(recipient),
            "email" to getEmail(recipient)
        )
        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/bind:create_rebind_request",
            params,
            CommonResponse::class.java,
            false,
            true
        )
    }

    /**
     * Sends no recipient: app id, access token and identity token make up the whole request.
     */
    fun createUnbindRequest(
        appId: String,
        accessToken: String,
        identityToken: String
    ): CommonResponse {
        val params = mapOf("app_id" to appId, "access_token" to accessToken, "identity_token" to identityToken)

        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/bind:create_unbind_request",
            params,
            CommonResponse::class.java,
            false,
            true
        )
    }

    /**
     * Argument order differs from the other methods, with openId first and appId last, so
     * positional callers must match it.
     */
    fun exchangeSession(
        openId: String,
        accessToken: String,
        appId: String
    ): ExchangeSessionResponse {
        val params = mapOf("app_id" to appId, "open_id" to openId, "access_token" to accessToken)
        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/swap:exchange_session",
            params,
            ExchangeSessionResponse::class.java,
            false,
            true
        )
    }

    /**
     * The only GET call here; its parameters go through the same map as the POST calls, and the
     * result is parsed as VerifierBindResponse.
     */
    fun getBindInfo(appId: String, accessToken: String): VerifierBindResponse {
        val params = mapOf("app_id" to appId, "access_token" to accessToken)

        return executeRequest(
            ApiClient.HttpMethod.GET,
            SdkConfig.getConnectHost() + "/game/account_security/bind:get_bind_info",
            params,
            VerifierBindResponse::class.java,
            false,
            true
        )
    }

    fun sendBindOtp(
        appId: String,
        region: String?,
        accessToken: String,
        locale: Locale,
        recipient: Recipient,
        otpFlow: OtpFlow
    ): CommonResponse {
        // A null region stays null, otherwise it is uppercased, so "sg" becomes "SG". The locale
        // is reduced to a code by DefaultCountryProvider, and flow carries otpFlow.value.
        val params = mapOf(
            "app_id" to appId,
            "access_token" to accessToken,
            "mobile_no" to getPhoneNumber(recipient),
            "email" to getEmail(recipient),
            "region" to region?.uppercase(Locale.getDefault()),
            "gateway" to getGateway(recipient),
            "locale" to DefaultCountryProvider.localeCode(locale),
            "flow" to otpFlow.value
        )

        // sendBindOtp and sendSwapOtp pass true as the fifth executeRequest argument, where every
        // other call here passes false.
        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/bind:send_otp",
            params,
            CommonResponse::class.java,
            true,
            true
        )
    }

    /**
     * Swap counterpart of sendBindOtp: it sends no access token and no flow, only the app, region,
     * locale and recipient fields.
     */
    fun sendSwapOtp(appId: String, region: String?, locale: Locale, recipient: Recipient): CommonResponse {
        val params = mapOf(
            "app_id" to appId,
            "region" to region?.uppercase(Locale.getDefault()),
            "mobile_no" to getPhoneNumber(recipient),
            "email" to getEmail(recipient),
            "locale" to DefaultCountryProvider.localeCode(locale),
            "gateway" to getGateway(recipient),
        )

        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/swap:send_otp",
            params,
            CommonResponse::class.java,
            true,
            true
        )
    }

    /**
     * Recipient fields are built the same way as in sendBindOtp. The result is parsed as
     * PaymentRequest rather than CommonResponse.
     */
    fun verifyBindOtp(
        appId: String,
        accessToken: String,
        otp: String,
        recipient: Recipient
    ): PaymentRequest {
        val params = mapOf(
            "app_id" to appId,
            "access_token" to accessToken,
            "otp" to otp,
            "mobile_no" to getPhoneNumber(recipient),
            "email" to getEmail(recipient),
            "gateway" to getGateway(recipient)
        )
        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/bind:verify_otp",
            params,
            PaymentRequest::class.java,
            false,
            true
        )
    }

    fun verifyIdentity(
        appId: String,
        accessToken: String,
        credential: CredentialTypes,
        recipient: Recipient?
    ): VerifyIdentityResponse {
        // A null recipient leaves mobile_no, email and gateway all null, whatever the credential
        // type.
        val params = mapOf(
            "app_id" to appId,
            "access_token" to accessToken,
            "otp" to getOtpCode(credential),
            "secondary_password" to getSecondaryPassword(credential),
            "mobile_no" to recipient?.let { getPhoneNumber(it) },
            "email" to recipient?.let { getEmail(it) },
            "gateway" to recipient?.let { getGateway(it) }
        )
        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/bind:verify_identity",
            params,
            VerifyIdentityResponse::class.java,
            false,
            true
        )
    }

    /**
     * Sends no access token; besides otp and the recipient fields, app_id is the only identifier,
     * and the result parses as SwapTokenResponse.
     */
    fun verifySwapOtp(appId: String, otp: String, recipient: Recipient): SwapTokenResponse {
        val params = mapOf(
            "otp" to otp,
            "mobile_no" to getPhoneNumber(recipient),
            "email" to getEmail(recipient),
            "gateway" to getGateway(recipient),
            "app_id" to appId,
        )
        return executeRequest(
            ApiClient.HttpMethod.POST,
            SdkConfig.getConnectHost() + "/game/account_security/swap:verify_otp",
            params,
            SwapTokenResponse::class.java,
            false,
            true
        )
    }
}

/*
 * Gson models of the account-security replies, each extending CommonResponse with the fields of
 * one call; a field keeps its default when the reply lacks that key.
 */
package securityresponse

import auth.AccessTokenHolder
import com.google.gson.annotations.SerializedName
import com.zalsabex.sdk.Session
import com.zalsabex.sdk.networking.model.CommonResponse

/** bind:get_bind_info: the bound mobile and e-mail, those waiting to replace them, and the cool-down left (seconds). */
class VerifierBindResponse : CommonResponse() {
    @SerializedName("mobile_no") val mobile = ""
    @SerializedName("email") val email = ""
    @SerializedName("mobile_no_to_be") val mobileToBe = ""
    @SerializedName("email_to_be") val emailToBe = ""
    /**
     * 0 when the reply leaves this key out.
     */
    @SerializedName("remaining_cool_down_time") val remainingCoolDownTime = 0L
}

/** bind:verify_otp: the verifier token. */
class PaymentRequest : CommonResponse() {
    @SerializedName("token") val token = ""
}

/** bind:verify_identity: the identity token. */
class VerifyIdentityResponse : CommonResponse() {
    @SerializedName("token") val token = ""
}

/** swap:verify_otp: the swap token and the open id of the account to swap to. */
class SwapTokenResponse : CommonResponse() {
    @SerializedName("token") val token = ""
    @SerializedName("open_id") val openId = ""
}

/** swap:exchange_session: the swapped account's token grant. */
class ExchangeSessionResponse : CommonResponse() {
    /**
     * Private, so the grant is reached only through toAccessTokenHolder. That method throws
     * NullPointerException when the reply had no data; otherwise it sets the platform on this same
     * holder and returns it.
     */
    @SerializedName("data") private val data: AccessTokenHolder? = null

    /** The grant, for the platform the old session logged in with. */
    fun toAccessTokenHolder(session: Session): AccessTokenHolder = data!!.apply { setPlatform(session.platform.value) }
}

/*
 * Keeps the custom-scheme redirect fixed. The authorize base URL is read from SdkConfig on every
 * access, so later changes there show through. WebAuthType pairs each response_type with the query
 * name holding it.
 */
package auth

import com.zalsabex.sdk.SdkConfig

/** The SDK's web login: its authorize page, and the address it redirects back to (caught by the manifest). */
object AuthConfig {
    const val redirectUri = "zalsabexsdk://auth/sns"

    val authBaseUrl: String
        get() = SdkConfig.getUniversalOauthUrl()
}

/** What the web login answers with: its response_type, and the redirect's query parameter holding it. */
enum class WebAuthType(val value: String, val queryParamName: String) {
    Token("token", "token"),
    Code("code", "code")
}

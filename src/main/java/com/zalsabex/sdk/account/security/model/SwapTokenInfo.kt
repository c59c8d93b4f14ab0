/*
 * Holds a token and openId pair that only the internal constructor can build, always from a
 * SwapTokenResponse.
 */
package com.zalsabex.sdk.account.security.model

import securityresponse.SwapTokenResponse

/**
 * Exchange token identity
 */
class SwapTokenInfo private constructor(
    val token: String,
    val openId: String
) {
    override fun toString(): String {
        return "SwapTokenInfo(token: ${token}, openId: ${openId})"
    }
    internal constructor(response: SwapTokenResponse) : this(
        token = response.token, openId = response.openId
    )
}

/*
 * Read-only view of a verifier bind response: current and pending mobile and email, plus the
 * remaining cool-down time. Only the internal constructor builds it, so outside code can't set
 * isInCoolDown apart from the time it is derived from.
 */
package com.zalsabex.sdk.account.security.model

import securityresponse.VerifierBindResponse

class SecurityVerifierBindInfo private constructor(
    val mobile: String,
    val email: String,
    val mobileToBe: String,
    val emailToBe: String,
    val remainingCoolDownTime: Long,
    val isInCoolDown: Boolean
) {
    override fun toString(): String {
        return "SecurityVerifierBindInfo(" +
            "mobile='$mobile', " +
            "email='$email', " +
            "mobileToBe='$mobileToBe', " +
            "emailToBe='$emailToBe', " +
            "remainingCoolDownTime=$remainingCoolDownTime, " +
            "isInCoolDown=$isInCoolDown" +
            ")"
    }

    /**
     * isInCoolDown is true only for a strictly positive time: 30 gives true, while 0 or -5 gives
     * false.
     */
    internal constructor(response: VerifierBindResponse) : this(
        mobile = response.mobile,
        email = response.email,
        mobileToBe = response.mobileToBe,
        emailToBe = response.emailToBe,
        remainingCoolDownTime = response.remainingCoolDownTime,
        isInCoolDown = response.remainingCoolDownTime > 0
    )
}

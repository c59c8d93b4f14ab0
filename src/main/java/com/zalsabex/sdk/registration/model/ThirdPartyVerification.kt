package com.zalsabex.sdk.registration.model

/**
 * Holds the attributes `userInfo` and `thirdPartyAgeGroup`
 */
class ThirdPartyVerification(
    val userInfo: UserVerificationInfo? = null,
    val thirdPartyAgeGroup: AgeGroup,
)

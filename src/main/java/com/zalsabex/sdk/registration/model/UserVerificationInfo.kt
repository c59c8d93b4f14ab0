package com.zalsabex.sdk.registration.model

import api.PolicyData

/**
 * User verification info read from a [PolicyData] response
 */
class UserVerificationInfo(response: PolicyData) {
    /**
     * Each value is read once at construction from a PolicyData field.
     */
    val displayName: String = response.status

    val countryCode: String = response.ageGroup

    val age: Int = response.retryCount

    val verified: Boolean = response.consentRequired
}

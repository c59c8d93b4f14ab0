/*
 * Reads each value from a game requirement response once, at construction, into read-only
 * properties under new names.
 */
package com.zalsabex.sdk.registration.model

import api.GameRequirementResponse

/**
 * Game requirement values copied from a [GameRequirementResponse]
 */
class GameRequirement(gameRequirementResponse: GameRequirementResponse) {
    val allowed : Boolean = gameRequirementResponse.enabled
    val minAge : Int = gameRequirementResponse.minAge
    val maxAge : Int = gameRequirementResponse.maxAge
    val phoneRequired : Boolean = gameRequirementResponse.phoneRequired
    val options : List<String>? = gameRequirementResponse.verifyOrder
    val status: String? = gameRequirementResponse.policyRegion
    /**
     * Holds the same value as phoneRequired.
     */
    val required : Boolean = gameRequirementResponse.phoneRequired
    /**
     * Taken from smsEnabled; the response's enabled feeds allowed instead.
     */
    val enabled : Boolean = gameRequirementResponse.smsEnabled
}

package com.zalsabex.sdk.registration.model

import api.PolicyData
import com.google.gson.annotations.SerializedName

/**
 * Gson payload with the attributes `gameRequirement`, `userRequirement`, `prefillMobile`
 */
class RegistrationPayload(
    @SerializedName("game_requirement")
    private var gameRequirement : GameRequirement,
    @SerializedName("user_requirement")
    private var userRequirement : PolicyData,
    @SerializedName("prefill_mobile")
    private var prefillMobile : String
)

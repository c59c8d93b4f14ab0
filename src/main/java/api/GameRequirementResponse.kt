/*
 * Gson maps the annotated JSON keys onto these properties. The class has a no-arg constructor, so
 * Gson builds it through that, and a key missing from the JSON keeps the default written here:
 * false, 0, an empty string or an empty list.
 */
package api

import com.google.gson.annotations.SerializedName

/** A game's registration requirement in a region, as the id-verification and local-requirement APIs send it. */
class GameRequirementResponse {
    /** Whether the game requires registration in the region. */
    @SerializedName("enabled") var enabled = false
    @SerializedName("min_age") var minAge = 0
    @SerializedName("max_age") var maxAge = 0
    @SerializedName("phone_required") var phoneRequired = false
    @SerializedName("verify_order") var verifyOrder: List<String> = emptyList()
    @SerializedName("policy_region") var policyRegion = ""
    @SerializedName("sms_enabled") var smsEnabled = false
    /** The registration form's page. */
    @SerializedName("web_url") var webUrl = ""
    @SerializedName("region") var region = ""
    @SerializedName("google_switch_on") var isGoogleSwitchOn = false
}

/*
 * Gson fills these properties from the annotated JSON keys. Every property has an initializer, so
 * a key absent from the JSON leaves false, 0 or an empty string in place.
 */
package api

import com.google.gson.annotations.SerializedName

/** A user's verification state in a region, as the user-info APIs send it. */
class PolicyData {
    @SerializedName("status") var status = ""
    @SerializedName("age_group") var ageGroup = ""
    @SerializedName("retry_count") var retryCount = 0
    @SerializedName("consent_required") var consentRequired = false
    @SerializedName("verified") var verified = false
    @SerializedName("is_allowed") var isAllowed = false
    @SerializedName("is_required") var isRequired = false
}

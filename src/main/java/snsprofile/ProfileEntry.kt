/*
 * Gson models of the social-profile replies; ProfileEntry crosses Parcel boundaries as a single
 * JSON string, so its parcel form follows the SerializedName keys rather than field order.
 */
package snsprofile

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.zalsabex.sdk.networking.ApiClient

/** One social-media profile linked to the account, as the social-profile APIs send it. */
class ProfileEntry : Parcelable {
    @SerializedName("name") val name = ""
    @SerializedName("platform_uid") val platformUid = ""
    @SerializedName("platform") val platform = 0
    @SerializedName("icon") val icon = ""
    @SerializedName("web_url") val webUrl = ""
    @SerializedName("deeplink") val deeplink = ""
    @SerializedName("update_time") val updateTime = 0L
    @SerializedName("is_token_valid") val isTokenValid = false

    override fun describeContents() = 0

    /**
     * The whole entry is written as one JSON string from ApiClient.GSON, and flags is not used.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = out.writeString(ApiClient.GSON.toJson(this))

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProfileEntry> {
            // Reads the string back through the same Gson instance, so writer and reader agree on
            // the key names.
            override fun createFromParcel(parcel: Parcel): ProfileEntry = ApiClient.GSON.fromJson(parcel.readString(), ProfileEntry::class.java)
            override fun newArray(size: Int) = arrayOfNulls<ProfileEntry>(size)
        }
    }
}

/** The account's linked profiles and the platforms it may still link. */
class ProfileListing {
    /**
     * Platform codes as numbers; an empty list when the reply has no such key.
     */
    @SerializedName("available_platforms") val availablePlatforms: List<Int> = emptyList()
    @SerializedName("profiles") val profiles: List<ProfileEntry> = emptyList()
}

package com.zalsabex.sdk.registration.model

import android.os.Parcel
import android.os.Parcelable
import api.GameRequirementResponse

/**
 * Registration form requirements of the game and of the user.
 * Implements Parcelable so the result can be written to and read from a Parcel.
 */
class RegistrationFormResult(
    /**
     *  `enabled` of the game requirement response
     */
    val enabled: Boolean,

    /**
     *  `minAge` of the game requirement response
     */
    val minAge: Int,

    /**
     *  `maxAge` of the game requirement response
     */
    val maxAge: Int,

    /**
     *  `phoneRequired` of the game requirement response
     */
    val phoneRequired: Boolean,

    /**
     *  Whether email is required, as passed in by the caller
     */
    val emailRequired: Boolean,

    /**
     *  Whether captcha is required, as passed in by the caller
     */
    val captchaRequired: Boolean,

    /**
     *  Strict flag, as passed in by the caller
     */
    val strict: Boolean,

    /**
     *  Verification status from the user verification info
     */
    val verificationStatus: String,

    /**
     *  Age group from the user verification info
     */
    val ageGroup: String,

    /**
     *  User ID verification retry attempts from the user verification info
     */
    val retryCount: Int,

    /**
     *  Consent flag from the user verification info
     */
    val consentRequired: Boolean,

    /**
     *  `policyRegion` of the game requirement response
     */
    val policyRegion: String,

    /**
     *  `smsEnabled` of the game requirement response
     */
    val smsEnabled: Boolean,

    /**
     *  `verifyOrder` of the game requirement response
     */
    val verifyOrder: List<String>
) : Parcelable {

    /**
     * Constructor that takes values from the game requirement response and the user's verification info
     */
    constructor(response : GameRequirementResponse, emailEnabled: Boolean, captchaEnabled: Boolean, consentRequired: Boolean, userVerificationInfo: UserVerificationInfo) : this(
        response.enabled,
        response.minAge,
        response.maxAge,
        response.phoneRequired,
        emailEnabled,
        captchaEnabled,
        consentRequired,
        userVerificationInfo.displayName,
        userVerificationInfo.countryCode,
        userVerificationInfo.age,
        userVerificationInfo.verified,
        response.policyRegion,
        response.smsEnabled,
        response.verifyOrder
    )

    /**
     * No field is a file descriptor, so there are no special contents to report.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in this exact order and createFromParcel reads them back in the same
     * order. Adding, removing or reordering a write shifts every later read. Booleans go out as
     * ints, 1 for true and 0 for false.
     */
    override fun writeToParcel(out: Parcel, flag: Int) {
        out.writeInt(if (this.enabled) 1 else 0)
        out.writeInt(this.minAge)
        out.writeInt(this.maxAge)
        out.writeInt(if (this.phoneRequired) 1 else 0)
        out.writeInt(if (this.emailRequired) 1 else 0)
        out.writeInt(if (this.captchaRequired) 1 else 0)
        out.writeInt(if (this.strict) 1 else 0)
        // Reading these strings back uses !!, so they must stay non-null.
        out.writeString(this.verificationStatus)
        out.writeString(this.ageGroup)
        out.writeInt(this.retryCount)
        out.writeInt(if (this.consentRequired) 1 else 0)
        out.writeString(this.policyRegion)
        out.writeInt(if (this.smsEnabled) 1 else 0)
        // This is read back with createStringArrayList.
        out.writeStringList(this.verifyOrder)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RegistrationFormResult> = ParcelCreator()

        /**
         * Implementation of Parcelable.Creator interface
         */
        class ParcelCreator : Parcelable.Creator<RegistrationFormResult> {
            // Reads mirror writeToParcel field by field. Any nonzero int becomes true. A null
            // string or list throws NullPointerException.
            override fun createFromParcel(parcel: Parcel): RegistrationFormResult {
                return RegistrationFormResult(
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.createStringArrayList()!!
                )
            }

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<RegistrationFormResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}

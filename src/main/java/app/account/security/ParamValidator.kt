package app.account.security

import com.ixtefen.pay.android.PaymentResultType
import errors.RegistrationException
import params.CredentialTypes
import params.Recipient

/**
 * Every check throws RegistrationException with ERROR_IN_PARAMS. Whitespace-only input counts as
 * missing, so "  " fails just like "". Callers run these before any network request.
 */
object ParamValidator {
    /**
     * validates the AppId of current app
     *
     *@param appId AppId stored in [AppHelper]
     */
    fun validateAppId(appId: String?) {
        if (appId.isNullOrBlank()) {
            throw RegistrationException(PaymentResultType.ERROR_IN_PARAMS, "Invalid appId")
        }
    }

    /**
     * Validates the data of a credential
     * if it is blank, throws [RegistrationException] with error code [PaymentResultType.ERROR_IN_PARAMS]
     *
     *@param credential object of [CredentialTypes]
     */
    fun validateCredential(credential: CredentialTypes) {
        // The credential data may be null as well as blank; both are rejected.
        if (credential.data.isNullOrBlank()) {
            throw RegistrationException(
                PaymentResultType.ERROR_IN_PARAMS,
                "Credential data cannot be empty"
            )
        }
    }

    /**
     * validates the string cached for account identity. User must verify account ownership
     * by valid credential and will get one account identity in response
     *
     *@param identity account identity
     */
    fun validateIdentityData(identity: String) {
        // SecurityTokenStore starts identityToken as "" and resets it to "". An empty value here
        // means no identity verification has succeeded since the last reset.
        if (identity.isNullOrBlank()) {
            throw RegistrationException(
                PaymentResultType.ERROR_IN_PARAMS,
                "Identity data not found. Please verify current account by OTP"
            )
        }
    }

    /**
     * validates the OTP recipient info
     *
     *@param recipient type of [Recipient] which contains OTP recipient info
     */
    fun validateRecipient(recipient: Recipient) {
        if (recipient.value.isNullOrBlank()) {
            throw RegistrationException(
                PaymentResultType.ERROR_IN_PARAMS,
                "OTPRecipient data cannot be empty"
            )
        }
    }

    /**
     * validates locally input string for new password
     * if the password isn't provided then exception is triggered
     *
     *@param password new password as string
     */
    fun validateSecondaryPassword(password: String) {
        if (password.isNullOrBlank()) {
            throw RegistrationException(
                PaymentResultType.ERROR_IN_PARAMS,
                "Secondary password cannot be empty"
            )
        }
    }

    /**
     * validate the verifier token which can be obtained after user
     * verifies current account by OTP
     *
     *@param vData verification token
     */
    fun validateVerificationData(vData: String) {
        // The verifier token is "" until submitOtp succeeds and is reset after a bind or unbind
        // request succeeds. An empty value means the OTP step must be repeated.
        if (vData.isNullOrBlank()) {
            throw RegistrationException(
                PaymentResultType.ERROR_IN_PARAMS,
                "Verification data not found. Please verify current account by OTP"
            )
        }
    }

    /**
     * checks that the otp is not blank
     * @param otp the OTP string
     */
    fun validateOtp(otp: String) {
        if (otp.isNullOrBlank()) {
            throw RegistrationException(PaymentResultType.ERROR_IN_PARAMS, "OTP cannot be empty")
        }
    }
}

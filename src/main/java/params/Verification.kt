/*
 * Value types for the account-security calls: a Recipient subclass names the OTP channel, a
 * CredentialTypes subclass carries the proof in data, and OtpFlow supplies the numeric flow code.
 */
package params

/** Where an account-security OTP goes. */
sealed class Recipient(val value: String?) {
    class Email(value: String?) : Recipient(value)
    class Sms(value: String?) : Recipient(value)
    class WhatsApp(value: String?) : Recipient(value)
}

/** What proves the user's identity: an OTP code or the secondary password. */
sealed class CredentialTypes(val data: String?) {
    class TokenCredential(val code: String?) : CredentialTypes(code)
    class PasswordCredential(val password: String?) : CredentialTypes(password)
}

/** The account-security flow an OTP is sent for, with the value sent as "flow". */
enum class OtpFlow(val value: Int) {
    BIND(1), REBIND(2), UNBIND(3), VERIFY(4)
}

package app.account.security

import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.cache.PreferenceStore
import com.zalsabex.sdk.helper.SynchronizedProperty

/**
 * The open ID is kept in preferences. Both tokens start as "", which the validators treat as not
 * yet obtained.
 */
internal object SecurityTokenStore {
    private val preferences = PreferenceStore.get(SdkFacade.getAppContext())

    private const val KEY_OPEN_ID = "account_security_open_id"

    var verifierToken: String by SynchronizedProperty(this, "")

    /**
     * the response token obtained after verifying the account identity,
     * used for unbind and rebind requests
     */
    var identityToken: String by SynchronizedProperty(this, "")

    fun getOpenId(): String = preferences.getString(KEY_OPEN_ID, "")

    /**
     * clear all values stored locally after submitting those
     */
    fun clear() {
        // Both tokens are reset inside one synchronized(this) block, and an empty value is what
        // the validators later reject.
        synchronized(this) {
            verifierToken = ""
            identityToken = ""
        }
    }

    fun setOpenId(openId: String) {
        preferences.putString(KEY_OPEN_ID, openId)
    }
}

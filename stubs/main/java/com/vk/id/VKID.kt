// Stand-in for the VK ID sign-in SDK (not served by the registry): only the members the program calls. Signing in
// starts VK's authorize screen for result; its answer carries the user's "token" and "user_id" extras, and
// anything else is a cancel. The token is kept in memory until logout.
package com.vk.id

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import com.vk.id.groupsubscription.GroupSubscriptionLimit
import com.vk.id.logout.VKIDLogoutCallback
import com.vk.id.logout.VKIDLogoutParams
import com.vk.id.refresh.VKIDRefreshTokenCallback
import com.vk.id.refresh.VKIDRefreshTokenFail
import com.vk.id.refresh.VKIDRefreshTokenParams

class AccessToken(val token: String, val userID: Long, val scopes: Set<String>)

sealed class VKIDAuthFail(val description: String) {
    class FailedOAuth(description: String) : VKIDAuthFail(description)
    class FailedOAuthState(description: String) : VKIDAuthFail(description)
    class FailedRedirectActivity(description: String) : VKIDAuthFail(description)
    class FailedApiCall(description: String) : VKIDAuthFail(description)
    class Canceled(description: String) : VKIDAuthFail(description)
    class NoBrowserAvailable(description: String) : VKIDAuthFail(description)
}

class VKID private constructor() {
    /** The signed-in user's token, or null. */
    var accessToken: AccessToken? = null
        internal set

    fun authorize(activity: AppCompatActivity, callback: VKIDAuthCallback, params: VKIDAuthParams) {
        activity.activityResultRegistry.register("vkid-auth", ActivityResultContracts.StartActivityForResult()) { result ->
            val token = result.data?.getStringExtra("token")
            if (result.resultCode == AppCompatActivity.RESULT_OK && !token.isNullOrEmpty()) {
                val signedIn = AccessToken(token, result.data!!.getLongExtra("user_id", 0), params.scopes)
                accessToken = signedIn
                callback.onAuth(signedIn)
            } else {
                // Every failure comes back as Canceled; the other VKIDAuthFail kinds are never
                // produced here.
                callback.onFail(VKIDAuthFail.Canceled("Authorization canceled"))
            }
        }.launch(Intent(ACTION_AUTHORIZE).putExtra("scopes", params.scopes.joinToString(",")))
    }

    fun refreshToken(lifecycleOwner: LifecycleOwner, callback: VKIDRefreshTokenCallback, params: VKIDRefreshTokenParams) {
        val token = accessToken
        // Answers the stored token unchanged, where VK ID asks its server for a new one.
        if (token == null) callback.onFail(VKIDRefreshTokenFail.NotAuthenticated("No token to refresh")) else callback.onSuccess(token)
    }

    fun logout(callback: VKIDLogoutCallback, lifecycleOwner: LifecycleOwner, params: VKIDLogoutParams) {
        // Clears only the local token and always succeeds, without the server call VK ID makes.
        accessToken = null
        callback.onSuccess()
    }

    companion object {
        const val ACTION_AUTHORIZE = "com.vk.id.AUTHORIZE"

        @JvmStatic
        val instance = VKID()

        @JvmStatic
        fun init(context: Context, authCodeFlow: Boolean, redirectUri: String?, useWebView: Boolean, skipConsent: Boolean,
                 limit: GroupSubscriptionLimit) {
        }
    }
}

/*
 * Every public function names one action of the account endpoint and its extra parameters, then
 * funnels into call. call runs in the background through AsyncHelper, so the callback hears back
 * on the activity's UI thread. It posts the app id and current token plus the parameters, and
 * turns a server error into RegistrationException. The two login variants also cache the returned
 * token and rebuild the session from it.
 */
package com.zalsabex.sdk.account

import android.app.Activity
import auth.AccessTokenHolder
import com.ixtefen.pay.android.PaymentResultType
import com.zalsabex.sdk.SdkConfig
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.Session
import com.zalsabex.sdk.cache.SessionCache
import com.zalsabex.sdk.helper.AppHelper
import com.zalsabex.sdk.helper.AsyncHelper
import com.zalsabex.sdk.networking.ApiClient
import errors.RegistrationException
import org.json.JSONObject
import results.JsonResult

/**
 * The SDK account's own credentials: link a username to the current account, unlink it, set its password, and
 * log in with a username and password or a login flow's code (the login's grant becomes the session).
 */
object AccountManager {
    @JvmStatic
    fun link(activity: Activity, uid: String?, username: String?, callback: SdkFacade.PluginCallback<JsonResult<*>>) =
        call(activity, callback, "link", "uid" to uid, "username" to username)

    @JvmStatic
    fun unlink(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>) = call(activity, callback, "unlink")

    @JvmStatic
    fun changePassword(activity: Activity, uid: String?, password: String?, callback: SdkFacade.PluginCallback<JsonResult<*>>) =
        call(activity, callback, "password", "uid" to uid, "password" to password)

    @JvmStatic
    fun login(activity: Activity, username: String?, password: String?, callback: SdkFacade.PluginCallback<JsonResult<*>>) =
        call(activity, callback, "login", "username" to username, "password" to password)

    /**
     * Goes to the same "login" action as a password login, with flow and code instead, so it also
     * ends by restoring the session.
     */
    @JvmStatic
    fun loginWithFlow(activity: Activity, flow: String?, code: String?, callback: SdkFacade.PluginCallback<JsonResult<*>>) =
        call(activity, callback, "login", "flow" to flow, "code" to code)

    /** POSTs to /game/account/<action> with the app id and the session's token; answers "Success" or, for a login, the session. */
    private fun call(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>, action: String, vararg params: Pair<String, String?>) =
        AsyncHelper.runAsync(activity, callback) {
            // Map plus pairs: a parameter keyed like app_id or access_token would replace it. Null
            // values stay in the map and are dropped by HttpClient.post's filter, so a null token
            // is simply not sent.
            val body = mapOf("app_id" to SdkFacade.getAppId(), "access_token" to AppHelper.obtainAccessToken()) + params
            // Sent without cookies or an authorization header, because the token travels in the
            // body. A null reply means no response came, which is reported as NETWORK_EXCEPTION.
            val reply = ApiClient.send(ApiClient.HttpMethod.POST, SdkConfig.getConnectHost() + "/game/account/" + action, body, false, false)
                ?: throw RegistrationException(PaymentResultType.NETWORK_EXCEPTION)
            val json = JSONObject(reply)
            val error = json.optString("error")
            // optString gives "" for a missing key, so only a non-empty error fails the call, with
            // error_detail as its detail.
            if (error.isNotEmpty()) throw RegistrationException(error, json.optString("error_detail"))
            if (action != "login") return@runAsync "Success"
            // The token is cached first, then tryRestoreSession is asked to build the session. If
            // it answers false, the call fails with LOGIN_FAILED while the token stays cached.
            SessionCache.getInstance().save(AccessTokenHolder.fromJson(Session.PlatformType.GARENA.value, json.getJSONObject("data")))
            if (!SdkFacade.tryRestoreSession(activity)) throw RegistrationException(PaymentResultType.LOGIN_FAILED)
            // The current session becomes the value that AsyncHelper wraps as success.
            Session.getCurrent()
        }
}

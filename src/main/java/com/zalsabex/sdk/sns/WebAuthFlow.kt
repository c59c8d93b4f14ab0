/*
 * Builds the authorization URL for linking a platform, opens it with CustomTabLauncher, and turns
 * the launcher's events into a JsonResult for the callback. start attaches a listener and then
 * launches the URL. Redirects go through AuthUrlHandler to obtain a profile, while errors and
 * cancellation become failures. Every outcome is delivered on the Bolts UI thread executor. The
 * flow is fixed to the social_link scenario and the Code response type, so redirects always take
 * the code-exchange path in AuthUrlHandler.
 */
package com.zalsabex.sdk.sns

import android.app.Activity
import results.JsonResult
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.exts.toQueryString
import com.zalsabex.sdk.helper.AsyncHelper
import com.zalsabex.sdk.helper.CustomTabLauncher
import snsprofile.ProfileEntry
import com.ixtefen.pay.android.PaymentResultType
import bolts.Task
import auth.AuthConfig
import auth.WebAuthType

internal class WebAuthFlow(activity: Activity, private val callback: ResultCallback) {
    fun interface ResultCallback {
        fun onResult(result: JsonResult<*>)
    }

    private val loginScenario = "social_link"
    private val webAuthType = WebAuthType.Code
    private val webAuth = CustomTabLauncher(activity)

    /**
     * Every parameter is a string: a null app id falls back to empty, and the platform and app
     * version code go through toString, e.g. platform 2 becomes "2".
     */
    private fun buildAuthUrl(platform: Int): String {
        val params = mutableMapOf(
            "client_id" to SdkFacade.getAppId().orEmpty(),
            "platform" to platform.toString(),
            "prompt" to "login",
            "create_grant" to "false",
            "grant" to "true",
            "login_scenario" to loginScenario,
            "redirect_uri" to AuthConfig.redirectUri,
            "response_type" to webAuthType.value,
            "client_type" to "2",
            "source" to SdkFacade.getAppVersionCode().toString(),
        )

        val query = params.toQueryString()
        return AuthConfig.authBaseUrl + query
    }

    fun start(platform: Int) {
        // Each call to start attaches a new listener, with its own AuthUrlHandler, before the URL
        // is launched.
        webAuth.setListener(CustomTabListener(loginScenario, webAuthType, callback))
        webAuth.launchUrl(buildAuthUrl(platform))
    }

    private class CustomTabListener(
        loginScenario: String,
        webAuthType: WebAuthType,
        private val callback: ResultCallback
    ) : CustomTabLauncher.CustomTabListener {

        private val authHandler = AuthUrlHandler(loginScenario, webAuthType)

        private fun notifyCancelled() {
            callback.onResult(JsonResult.failure<Any>(PaymentResultType.USER_CANCELLED, ""))
        }

        private fun notifyFailure(error: PaymentResultType) {
            callback.onResult(JsonResult.failure<Any>(error, ""))
        }

        override fun onOpened() {
            super.onOpened()
        }

        /**
         * Expects a non-null error and reports it with an empty message.
         */
        override fun onError(error: PaymentResultType?) {
            Task.UI_THREAD_EXECUTOR.execute {
                notifyFailure(error!!)
            }
        }

        override fun onRedirect(url: String) {
            // processUrl's task is continued on the UI thread, so the callback runs there. A fault
            // is converted by AsyncHelper.toJsonResult, and a null profile becomes
            // GOP_ERROR_SERVER.
            authHandler.processUrl(url).continueWith({ task ->
                if (task.isFaulted) {
                    val result = AsyncHelper.toJsonResult(task.error)
                    callback.onResult(result!!)
                } else {
                    val profile = task.result as ProfileEntry? ?: run {
                        callback.onResult(
                            JsonResult.failure<Any>(
                                PaymentResultType.GOP_ERROR_SERVER,
                                "result is null"
                            )
                        )
                        // Returning early keeps the success callback below from also firing.
                        return@continueWith null
                    }

                    callback.onResult(JsonResult.success(profile))
                }
                null
            }, Task.UI_THREAD_EXECUTOR)
        }

        override fun onCanceled() {
            // Cancellation is reported as USER_CANCELLED with an empty message.
            Task.UI_THREAD_EXECUTOR.execute {
                notifyCancelled()
            }
        }
    }

}

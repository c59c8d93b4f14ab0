/*
 * Runs a VK sign-in for an activity and reports the outcome to a plugin callback as a JsonResult.
 * login first makes sure VKID is initialized. It then chains Bolts tasks: a token refresh wrapped
 * by retryTask and withCondition, a fallback to interactive authorize when that step is faulted,
 * and a final step on the UI thread that reports success or a failure code. VKID callbacks are
 * bridged to tasks through TaskCompletionSource, and failures are wrapped in the sealed
 * AuthException so errorCode can map them to a PaymentResultType. setCallback should be called
 * before login.
 */
package com.zalsabex.sdk.vk

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.zalsabex.sdk.SdkFacade
import bolts.Task
import bolts.TaskCompletionSource
import com.zalsabex.sdk.exts.retryTask
import com.zalsabex.sdk.exts.toFailure
import com.zalsabex.sdk.exts.withCondition
import com.zalsabex.sdk.helper.SdkLogger
import com.ixtefen.pay.android.PaymentResultType
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import com.vk.id.refresh.VKIDRefreshTokenCallback
import com.vk.id.refresh.VKIDRefreshTokenFail
import com.vk.id.refresh.VKIDRefreshTokenParams
import results.JsonResult

class VkLoginHelper(
    private val activity: AppCompatActivity
) {
    /**
     * Receives each login outcome; while it is null, login still runs but every result is dropped.
     */
    private var callback: SdkFacade.PluginCallback<JsonResult<*>>? = null

    fun setCallback(callback: SdkFacade.PluginCallback<JsonResult<*>>) {
        this.callback = callback
    }

    /**
     * Returns at once; the outcome arrives later through callback.
     */
    fun login() {
        SdkLogger.debug("Start VK login")
        // Passing true marks a logout as requested, so VkSdkManager.logout will act once VKID is initialized.
        val isInitialized = try {
            // init can throw as well as return false, so both paths report UNSUPPORTED_API and
            // stop before any VKID call.
            VkSdkManager.init(SdkFacade.getAppContext(), true)
        } catch (e: Exception) {
            SdkLogger.logException(e)
            callback?.onPluginResult(
                PaymentResultType.UNSUPPORTED_API.toFailure(e.message ?: "VKID is not initialized")
            )
            return
        }
        if (!isInitialized) {
            callback?.onPluginResult(
                PaymentResultType.UNSUPPORTED_API.toFailure("VKID is not initialized")
            )
            return
        }
        // Try refreshing the stored token (retrying on API failures), fall back to a full authorization
        retryTask(3) {
                // The activity serves as the LifecycleOwner for the companion refreshToken.
                // RefreshErrorPredicate, given to withCondition, is true only for a RefreshFailure
                // wrapping FailedApiCall. A NotInitializedException or any other refresh failure
                // makes it false.
                refreshToken(activity)
            }.withCondition(RefreshErrorPredicate)
            .continueWith { task ->
                retryOnFailure(task)
            }
            .continueWith({ task ->
                when {
                    // An AuthException supplies its own code through errorCode, e.g. a refresh
                    // FailedApiCall becomes NETWORK_EXCEPTION. Any other exception type is
                    // reported as UNKNOWN_ERROR with an empty message.
                    task.isFaulted -> {
                        val error = task.error
                        if (error is AuthException) {
                            callback?.onPluginResult(
                                error.errorCode.toFailure(error.message ?: "")
                            )
                        } else {
                            callback?.onPluginResult(
                                PaymentResultType.UNKNOWN_ERROR.toFailure("")
                            )
                        }
                    }
                    // A cancelled task maps to USER_CANCELLED, the same code errorCode gives
                    // VKIDAuthFail.Canceled.
                    task.isCancelled -> {
                        callback?.onPluginResult(
                            JsonResult.failure<Any>(
                                PaymentResultType.USER_CANCELLED,
                                ""
                            )
                        )
                    }
                    else -> {
                        callback?.onPluginResult(JsonResult.success(task.result))
                    }
                }
                null
            }, Task.UI_THREAD_EXECUTOR)
    }

    /**
     * Returns a task that AuthCallback completes with the token or an AuthFailure. Calling init
     * with true here raises the logout flag again. An exception from init or from
     * VKID.instance.authorize is logged and becomes a NotInitializedException on the task, so this
     * method does not throw.
     */
    private fun authorize(): Task<AccessToken?> {
        val source = TaskCompletionSource<AccessToken?>()
        return try {
            val isInitialized = VkSdkManager.init(SdkFacade.getAppContext(), true)
            if (!isInitialized) {
                source.setError(
                    AuthException.NotInitializedException(
                        "VKID is not initialized"
                    )
                )
                return source.task
            }
            val authParams = VKIDAuthParams.Builder().apply {
                scopes = defaultScopes()
            }.build()
            VKID.instance.authorize(activity, AuthCallback(source), authParams)
            source.task
        } catch (e: Exception) {
            SdkLogger.logException(e)
            source.setError(
                AuthException.NotInitializedException(
                    e.message ?: "VKID is not initialized"
                )
            )
            source.task
        }
    }


    /**
     * A faulted refresh falls through to a full authorization whatever its cause. A cancelled or
     * successful task is passed on unchanged.
     */
    private fun retryOnFailure(task: Task<AccessToken?>): Task<AccessToken?> {
        if (!task.isFaulted) {
            return task
        }
        return authorize()
    }

    /**
     * errorCode's when has no else branch, so adding a subclass here stops compilation until it is
     * given a code.
     */
    sealed class AuthException(message: String) : Exception(message) {
        class NotInitializedException(message: String) : AuthException(message)
        class AuthFailure(val rawError: VKIDAuthFail) : AuthException(rawError.description)
        class RefreshFailure(val rawError: VKIDRefreshTokenFail) :
            AuthException(rawError.description)

        /**
         * Example: AuthFailure(FailedRedirectActivity) gives CANNOT_START_ACTIVITY,
         * RefreshFailure(NotAuthenticated) gives INVALID_LOGIN_STATUS, and NotInitializedException
         * gives UNSUPPORTED_API.
         */
        val errorCode: PaymentResultType
            get() = when (this) {
                is AuthFailure -> when (rawError) {
                    is VKIDAuthFail.FailedOAuth -> PaymentResultType.LOGIN_FAILED
                    is VKIDAuthFail.FailedOAuthState -> PaymentResultType.INVALID_LOGIN_STATUS
                    is VKIDAuthFail.FailedRedirectActivity -> PaymentResultType.CANNOT_START_ACTIVITY
                    is VKIDAuthFail.FailedApiCall -> PaymentResultType.NETWORK_EXCEPTION
                    is VKIDAuthFail.Canceled -> PaymentResultType.USER_CANCELLED
                    is VKIDAuthFail.NoBrowserAvailable -> PaymentResultType.UNSUPPORTED_API
                }

                is RefreshFailure -> when (rawError) {
                    is VKIDRefreshTokenFail.FailedOAuthState -> PaymentResultType.REFRESH_TOKEN_FAILED
                    is VKIDRefreshTokenFail.FailedApiCall -> PaymentResultType.NETWORK_EXCEPTION
                    is VKIDRefreshTokenFail.NotAuthenticated -> PaymentResultType.INVALID_LOGIN_STATUS
                }

                is NotInitializedException -> PaymentResultType.UNSUPPORTED_API
            }
    }

    /**
     * Turns VKID's authorization callback into the result or error of source, wrapping the fail so
     * errorCode can read it.
     */
    private class AuthCallback(private val source: TaskCompletionSource<AccessToken?>) : VKIDAuthCallback {
        override fun onAuth(accessToken: AccessToken) {
            source.setResult(accessToken)
        }

        override fun onFail(fail: VKIDAuthFail) {
            source.setError(AuthException.AuthFailure(fail))
        }
    }

    /**
     * Same bridging for token refresh; isRefreshApiFailure inspects the RefreshFailure it
     * produces.
     */
    private class RefreshTokenCallback(private val source: TaskCompletionSource<AccessToken?>) : VKIDRefreshTokenCallback {
        override fun onSuccess(token: AccessToken) {
            source.setResult(token)
        }

        override fun onFail(fail: VKIDRefreshTokenFail) {
            source.setError(AuthException.RefreshFailure(fail))
        }
    }

    /**
     * Wraps isRefreshApiFailure as a function value for withCondition.
     */
    private object RefreshErrorPredicate : (Task<AccessToken?>) -> Boolean {
        override fun invoke(task: Task<AccessToken?>): Boolean = task.isRefreshApiFailure
    }

    companion object {
        /**
         * Needs only a LifecycleOwner, not a helper instance. If init returns false or anything
         * throws, the returned task is faulted with NotInitializedException.
         */
        fun refreshToken(lifecycleOwner: LifecycleOwner): Task<AccessToken?> {
            val source = TaskCompletionSource<AccessToken?>()
            return try {
                val isInitialized = VkSdkManager.init(SdkFacade.getAppContext(), true)
                if (!isInitialized) {
                    source.setError(
                        AuthException.NotInitializedException(
                            "VKID is not initialized"
                        )
                    )
                    return source.task
                }
                val params = VKIDRefreshTokenParams.Builder().build()
                VKID.instance.refreshToken(lifecycleOwner, RefreshTokenCallback(source), params)
                source.task
            } catch (e: Exception) {
                SdkLogger.logException(e)
                source.setError(
                    AuthException.NotInitializedException(
                        e.message ?: "VKID is not initialized"
                    )
                )
                source.task
            }
        }

        /**
         * linkedSetOf keeps the scopes in the order listed.
         */
        private fun defaultScopes(): Set<String> {
            return linkedSetOf("wall", "photos", "video", "friends")
        }
    }
}

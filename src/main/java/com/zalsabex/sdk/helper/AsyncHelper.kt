/*
 * The shared bridge for AccountManager's calls. The block runs on a bolts background thread. Its
 * value or thrown exception is mapped to a JsonResult, and the callback is then posted to the
 * activity's UI thread.
 */
package com.zalsabex.sdk.helper

import android.app.Activity
import bolts.Task
import com.ixtefen.pay.android.PaymentResultType
import com.zalsabex.sdk.SdkFacade
import errors.RegistrationException
import results.JsonResult

/** Runs SDK work in the background and answers its callback on the activity's UI thread. */
object AsyncHelper {
    /** block's value becomes a success; a RegistrationException its failure; any other throwable UNKNOWN_ERROR. */
    @JvmStatic
    fun runAsync(activity: Activity, callback: SdkFacade.PluginCallback<JsonResult<*>>, block: () -> Any?) {
        // Anything block throws is caught by the task and shows up as task.error.
        Task.callInBackground { block() }.continueWith { task ->
            val result = toJsonResult(task.error) ?: JsonResult.success(task.result)
            // continueWith with no executor does not run on the UI thread, so the callback is
            // posted there.
            activity.runOnUiThread { callback.onPluginResult(result) }
        }
    }

    /** The failure a throwable stands for; null for none. */
    @JvmStatic
    fun toJsonResult(error: Throwable?): JsonResult<*>? = when (error) {
        // No error gives null, so runAsync falls through to success with the task's value.
        null -> null
        is RegistrationException -> JsonResult.failure<Any>(error.errorCode, error.message.orEmpty())
        else -> JsonResult.fromException<Any>(PaymentResultType.UNKNOWN_ERROR, error as? Exception ?: Exception(error))
    }
}

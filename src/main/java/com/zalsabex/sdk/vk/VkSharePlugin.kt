/*
 * Converts the share content to dialog parameters, runs their asynchronous share, and reports the
 * outcome on the UI thread as PluginData with a success or error code.
 */
package com.zalsabex.sdk.vk

import android.app.Activity
import bolts.Task
import com.ixtefen.pay.android.PaymentResultType
import com.zalsabex.sdk.plugin.PluginData
import com.zalsabex.sdk.plugin.PluginManager
import com.zalsabex.sdk.plugin.SdkPlugin

/** "vk.share": posts a VkShareContent to the signed-in user's VK wall; answers the post id or what went wrong. */
class VkSharePlugin : PluginManager.Plugin {
    override fun invoke(activity: Activity, data: Any?, callback: SdkPlugin<Any>) {
        // data must be a VkShareContent; any other value, null included, throws here before any
        // task starts.
        VkShareDialogParam.fromItem(data as VkShareContent)
            .onSuccessTask { it.result.shareAsync() }
            .continueWith({ task ->
                val error = task.error
                // onSuccessTask skips the share when conversion fails, so either failure's error
                // arrives here; on success the share's result is sent as text.
                callback.onPluginResult(
                    if (error == null) PluginData(PaymentResultType.SUCCESS.code, task.result.toString())
                    else PluginData(PaymentResultType.ERROR.code, error.message)
                )
            }, Task.UI_THREAD_EXECUTOR)
    }
}

/*
 * Runs the action on the main thread and passes its result to the callback's onPluginResult. Off
 * the main thread, both steps are posted to the UI executor; on it, they finish before the call
 * returns.
 */
package com.zalsabex.sdk.exts

import android.os.Looper
import bolts.Task
import com.zalsabex.sdk.SdkFacade

fun <T> SdkFacade.PluginCallback<T>.runOnUiThread(action: () -> T) {
    val isMainThread = Thread.currentThread() == Looper.getMainLooper().thread
    if (isMainThread) {
        onPluginResult(action())
    } else {
        Task.UI_THREAD_EXECUTOR.execute {
            onPluginResult(action())
        }
    }
}

package com.zalsabex.sdk.exts

import android.os.Looper
import async.AsyncResult
import com.zalsabex.sdk.SdkFacade

fun SdkFacade.PluginCallback.runOnUiThread(action: () -> Any?) {
    // On the main thread the action runs synchronously; otherwise both the action and the callback
    // are posted to the main executor.
    val isMainThread = Thread.currentThread() == Looper.getMainLooper().thread
    if (isMainThread) {
        onPluginResult(action())
    } else {
        AsyncResult.mainExecutor.execute {
            onPluginResult(action())
        }
    }
}

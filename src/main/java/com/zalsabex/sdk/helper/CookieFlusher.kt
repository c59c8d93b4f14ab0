/*
 * Pushes WebView cookies to persistent storage, and the nested observer does so whenever a
 * lifecycle owner stops.
 */
package com.zalsabex.sdk.helper

import android.webkit.CookieManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object CookieFlusher : DefaultLifecycleObserver {
    private fun getCookieManager(): CookieManager? {
        // Any exception from getInstance becomes null, so flush then does nothing and isAvailable
        // reports false.
        return try {
            CookieManager.getInstance()
        } catch (e: Exception) {
            null
        }
    }

    fun isAvailable(): Boolean = getCookieManager() != null

    fun flush() {
        getCookieManager()?.flush()
    }

    class FlushOnStopObserver : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            CookieFlusher.flush()
        }
    }
}

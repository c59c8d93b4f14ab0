/*
 * Configures a WebView for the SDK's pages and relays a page's close request to whoever set a
 * handler.
 */
package com.zalsabex.sdk.widget

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalsabex.sdk.helper.CookieFlusher

/** A WebView for the SDK's own pages: scripts on, pages stay inside it, and the page may ask to be closed. */
@SuppressLint("SetJavaScriptEnabled")
class BridgeWebView(context: Context) : WebView(context) {
    /**
     * Null until setOnCloseRequest is called; close does nothing while it is unset.
     */
    private var onCloseRequest: (() -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // A plain WebViewClient makes link navigation load inside this view instead of handing the
        // URL to another app.
        webViewClient = WebViewClient()
    }

    fun setOnCloseRequest(action: () -> Unit) {
        onCloseRequest = action
    }

    /** Hands the close request to its owner. */
    fun close() {
        onCloseRequest?.invoke()
    }

    object WebViewChecker {
        /** False when the device's WebView provider is missing or disabled. */
        @JvmStatic
        fun isAvailable(): Boolean = CookieFlusher.isAvailable()
    }
}

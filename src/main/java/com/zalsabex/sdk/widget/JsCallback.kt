/*
 * Sends a result back to the page by running a script call on the view's thread.
 */
package com.zalsabex.sdk.widget

import android.webkit.WebView
import org.json.JSONObject

/** Answers a page's request: calls the page's function with the request's message id and the JSON result. */
class JsCallback(private val webView: WebView, private val functionName: String, private val messageId: String) {
    fun onResult(json: String) {
        // quote turns messageId into a JavaScript string literal, but json is inserted as-is and
        // must already be valid script. Example: function fn, id 7 and json {} give fn("7", {}).
        webView.post { webView.evaluateJavascript("$functionName(${JSONObject.quote(messageId)}, $json)", null) }
    }
}

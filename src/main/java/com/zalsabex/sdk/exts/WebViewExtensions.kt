/*
 * Registers a bridge object on a WebView under its own name, and builds URL-encoded query strings
 * from maps.
 */
package com.zalsabex.sdk.exts

import android.webkit.WebView
import com.zalsabex.sdk.widget.WebBridgeInterface
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun WebView.addJsInterface(jsInterface: WebBridgeInterface) {
    addJavascriptInterface(jsInterface, jsInterface.getName())
}

fun Map<String, String>.toQueryString(): String {
    val utf8 = StandardCharsets.UTF_8.name()
    // Keys and values are form-encoded as UTF-8, so the pair "a b" to "x&y" becomes "a+b=x%26y".
    // Pairs follow the map's iteration order, and an empty map gives "".
    return entries.joinToString(separator = "&") { (k, v) ->
        val key = URLEncoder.encode(k, utf8)
        val value = URLEncoder.encode(v, utf8)
        key + "=" + value
    }
}

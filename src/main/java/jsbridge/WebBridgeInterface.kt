/*
 * Exposes a close method to page scripts under the name msdkWebView.
 */
package jsbridge

import android.webkit.JavascriptInterface
import com.zalsabex.sdk.widget.BridgeWebView

/** The bridge every SDK page gets as window.msdkWebView: the page asks to be closed through it. */
class WebBridgeInterface(private val webView: BridgeWebView) : com.zalsabex.sdk.widget.WebBridgeInterface {
    override fun getName(): String = "msdkWebView"

    @JavascriptInterface
    fun close() {
        // JavaScript interface methods run on a background thread, so close is posted to the
        // view's UI thread.
        webView.post { webView.close() }
    }
}

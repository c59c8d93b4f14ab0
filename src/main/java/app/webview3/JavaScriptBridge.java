/*
 * Exposes two methods to page JavaScript. One forwards a posted string to the host, tagged with
 * this view's id. The other schedules custom-view hiding.
 */
package app.webview3;

import android.webkit.JavascriptInterface;

import com.ixtefen.unity.webview.WebViewManager;

public final class JavaScriptBridge {
    public final WebViewHost host;
    public final int viewId;

    public JavaScriptBridge(WebViewHost host, int viewId) {
        this.host = host;
        this.viewId = viewId;
    }

    @JavascriptInterface
    public void postMessage(String string) {
        host.sendMessage(viewId,"OnJavaScriptPostMessage", string);
    }

    @JavascriptInterface
    public void on_HTML5_Video_Ended() {
        // JavascriptInterface methods are called off the main thread, so the view work is posted
        // to the UI thread.
        WebViewManager.RunOnUiThread(new HideCustomViewRunnable(this));
    }
}

/*
 * Reports whether one web view can move forward in its history, as "true" or "false", through the
 * host's sendMessage.
 */
package app.webview3;

import android.webkit.WebView;

public final class CanGoForwardRunnable implements Runnable {
    public final WebViewHost host;
    public final int viewId;

    public CanGoForwardRunnable(WebViewHost host, int viewId) {
        this.host = host;
        this.viewId = viewId;
    }

    @Override
    public final void run() {
        boolean canGoForward = false;
        WebViewHost host = this.host;
        int id = this.viewId;

        WebView webView;
        // The host lock covers only the map read; the WebView call below runs outside it.
        synchronized(host) {
            webView = host.webViews.get(id);
        }

        // A missing view or a thrown error leaves the answer false, and the reply is sent anyway.
        if (webView != null) {
            try {
                canGoForward = webView.canGoForward();
            } catch (Throwable e) {
                host.logError(viewId, "@canGoForward()", e);
            }
        }

        host.sendMessage(viewId, "CanGoForwardResult", "" + canGoForward);
    }
}

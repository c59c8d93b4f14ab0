/*
 * Finds a web view by id under the host's lock and moves it back one history entry, sending no
 * reply.
 */
package app.webview3;

import android.webkit.WebView;

public final class GoBackRunnable implements Runnable {
    public final WebViewHost host;
    public final int viewId;

    public GoBackRunnable(WebViewHost host, int viewId) {
        this.host = host;
        this.viewId = viewId;
    }

    @Override
    public final void run() {
        WebViewHost host = this.host;
        int id = viewId;
        WebView webView;
        synchronized(host) {
            webView = host.webViews.get(id);
        }

        // The canGoBack check leaves a view with no back history untouched.
        if (webView != null && webView.canGoBack()) {
            try {
                webView.goBack();
            } catch (Throwable e) {
                host.logError(viewId, "@goBackward()", e);
            }
        }
    }
}

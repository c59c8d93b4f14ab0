/*
 * Sets the user-agent string on one web view, looking the view up under the host lock. A missing
 * view or settings object is skipped, and no reply message is sent.
 */
package app.webview3;

import android.webkit.WebView;

public final class SetUserAgentRunnable implements Runnable {

    public final WebViewHost host;
    public final int webViewId;
    public final String userAgent;

    public SetUserAgentRunnable(WebViewHost host, int webViewId, String userAgent) {
        this.host = host;
        this.webViewId = webViewId;
        this.userAgent = userAgent;
    }

    @Override
    public final void run() {
        WebView webView;
        synchronized (host) {
            webView = host.webViews.get(webViewId);
        }
        if (webView != null && webView.getSettings() != null) {
            webView.getSettings().setUserAgentString(userAgent);
        }
    }
}

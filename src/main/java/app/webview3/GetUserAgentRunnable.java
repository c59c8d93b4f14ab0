/*
 * Sends the user-agent string of one web view to Unity as OnGetUserAgentString. When the view is
 * missing, an empty string is sent instead, so a reply always goes out.
 */
package app.webview3;

import android.webkit.WebView;

public final class GetUserAgentRunnable implements Runnable {

    public final WebViewHost host;
    public final int webViewId;

    public GetUserAgentRunnable(WebViewHost host, int webViewId) {
        this.host = host;
        this.webViewId = webViewId;
    }

    @Override
    public final void run() {
        WebView view;
        synchronized (host) {
            view = host.webViews.get(webViewId);
        }
        String userAgent = view != null ? view.getSettings().getUserAgentString() : "";
        host.sendMessage(webViewId, "OnGetUserAgentString", userAgent);
    }
}

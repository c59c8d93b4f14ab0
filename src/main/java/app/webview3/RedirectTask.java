package app.webview3;

import android.webkit.WebView;

import app.webview2.PageState;

/**
 * Points a web view at a new URL. It first marks the state redirected, resets progress to
 * 0 and stores the URL in url. Does nothing when the view is gone or url is null. Errors are
 * logged, not rethrown.
 */
public final class RedirectTask implements Runnable {
    public final int webViewId;
    public final String url;
    public final WebViewHost host;

    public RedirectTask(WebViewHost host, int webViewId, String url) {
        this.host = host;
        this.webViewId = webViewId;
        this.url = url;
    }

    @Override
    public final void run() {
        WebView webView = this.host.getWebView(this.webViewId);
        if (webView != null) {
            if (this.url != null) {
                try {
                    PageState pageState = this.host.getPageState(this.webViewId);
                    if (pageState != null) {
                        synchronized (this.host.pageStates) {
                            pageState.redirected = true;
                            pageState.progress = 0.0D;
                            pageState.url = this.url;
                            this.host.pageStates.put(this.webViewId, pageState);
                        }
                    }

                    webView.loadUrl(this.url);
                } catch (Throwable error) {
                    this.host.logError(this.webViewId, "@redirectTo()", error);
                }

            }
        }
    }
}

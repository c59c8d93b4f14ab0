/*
 * Moves one web view forward in its history.
 */
package app.webview3;

import android.webkit.WebView;

public final class GoForwardTask implements Runnable {

    public final WebViewHost manager;

    public final int webViewId;

    public GoForwardTask(final WebViewHost manager, final int webViewId) {

        super();

        this.manager = manager;

        this.webViewId = webViewId;
    }

    @Override
    public final void run() {
        final WebView webView;
        // The map is read under the manager's lock because it is shared with other tasks.
        synchronized (manager) {
            webView = manager.webViews.get(webViewId);
        }
        // A missing view or an empty forward history makes the task do nothing.
        if ((webView != null) && webView.canGoForward()) {
            try {
                webView.goForward();
            } catch (Throwable e) {
                manager.logError(webViewId, "@_goForward()", e);
            }
        }
    }
}

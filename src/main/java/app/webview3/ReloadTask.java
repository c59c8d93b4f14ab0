/*
 * Reloads the web view registered under an id and reads the map while holding the host's lock. An
 * unknown id is ignored, and a reload error is only logged.
 */
package app.webview3;

import android.webkit.WebView;

public final class ReloadTask implements Runnable {
    public final WebViewHost manager;
    public final int webViewId;

    public ReloadTask(WebViewHost manager, int webViewId) {
        this.manager = manager;
        this.webViewId = webViewId;
    }

    @Override
    public void run() {
        WebView view;

        synchronized (manager) {
            view = manager.webViews.get(webViewId);
        }

        if (view != null) {
            try {
                view.reload();
            } catch (Throwable e) {
                manager.logError(webViewId, "@reload()", e);
            }
        }
    }
}

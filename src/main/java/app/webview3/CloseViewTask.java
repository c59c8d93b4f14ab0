/*
 * Closes one web view by id. It resets that page's reveal-pending and hidden flags, then detaches
 * and destroys the view and drops its page state.
 */
package app.webview3;

import android.webkit.WebView;

import app.webview2.PageState;

public final class CloseViewTask implements Runnable {
    public final WebViewHost manager;
    public final int webViewId;

    public CloseViewTask(WebViewHost manager, int webViewId) {
        this.manager = manager;
        this.webViewId = webViewId;
    }

    @Override
    public void run() {
        WebView view;

        synchronized (manager) {
            view = manager.webViews.get(webViewId);
        }

        PageState viewState = manager.getPageState(webViewId);
        // The flags are reset even when no view exists for the id.
        if (viewState != null) {
            viewState.revealPending = false;
            viewState.hidden = false;
        }

        if (view != null) {
            try {
                manager.webViews.remove(webViewId);
                manager.rootLayout.removeView(view);
                view.destroy();
            } catch (Throwable e) {
                manager.logError(webViewId, "@close()", e);
            } finally {
                manager.pageStates.remove(webViewId);
                WebViewHost.updateState(manager);

                if (manager.webViews.isEmpty()) {
                    manager.pending = null;
                }
            }
        }
    }
}

/*
 * Removes every tracked web view from the root layout and destroys it. It then clears both the
 * view and page-state maps, refreshes the host state and drops the pending value.
 */
package app.webview3;

import android.webkit.WebView;

public final class CloseAllTask implements Runnable {
    public final WebViewHost manager;

    public CloseAllTask(WebViewHost manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.webViews.size() > 0) {
            // A removal or destroy error is logged for that id and the loop continues, so one
            // failure does not stop the others from closing.
            for (int existingWebViewId : manager.webViews.keySet()) {
                WebView existingView;
                synchronized (manager) {
                    existingView = manager.webViews.get(existingWebViewId);
                }

                if (existingView != null) {
                    try {
                        manager.rootLayout.removeView(existingView);
                        existingView.destroy();
                    } catch (Throwable e) {
                        manager.logError(existingWebViewId, "@closeAll(): " + existingWebViewId, e);
                    }
                }
            }
        }

        // The maps are cleared even when they were already empty.
        manager.webViews.clear();
        manager.pageStates.clear();
        WebViewHost.updateState(manager);

        manager.pending = null;
    }
}

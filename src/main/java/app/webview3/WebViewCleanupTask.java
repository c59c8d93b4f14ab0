/*
 * Tears down the host: destroys every web view it holds, ignoring errors from each destroy. It
 * then empties the view, page state and load queue collections and drops the host's root layout,
 * activity and messenger references.
 */
package app.webview3;

import android.webkit.WebView;

import java.util.Map;

public final class WebViewCleanupTask implements Runnable {
    public final WebViewHost state;

    public WebViewCleanupTask(WebViewHost state) {
        this.state = state;
    }

    @Override
    public final void run() {
        for (Map.Entry<Integer, WebView> entry : this.state.webViews.entrySet()) {
            WebView view = entry.getValue();
            if (view != null) {
                try {
                    view.destroy();
                } catch (Throwable unused) {
                }
            }
        }
        // The map is cleared only after the loop, so it is not modified while being iterated.
        this.state.webViews.clear();
        this.state.pageStates.clear();
        this.state.loadQueue.clear();
        this.state.rootLayout = null;
        this.state.activity = null;
        this.state.messenger = null;
    }
}

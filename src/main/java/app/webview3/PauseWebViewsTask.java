package app.webview3;

import android.webkit.WebView;

import app.webview2.PageState;

import java.util.Map;

/**
 * Pauses every non-hidden web view and its timers when the Unity activity stops. Hidden views and
 * views without a page state keep running.
 */
public final class PauseWebViewsTask implements Runnable {
    public final WebViewHost state;

    public PauseWebViewsTask(WebViewHost state) {
        this.state = state;
    }

    @Override
    public final void run() {
        for (Map.Entry<Integer, WebView> entry : this.state.webViews.entrySet()) {
            WebView view = entry.getValue();
            Integer key = entry.getKey();
            PageState pageState;
            synchronized (this.state) {
                pageState = this.state.pageStates.get(key);
            }
            if (view != null) {
                if (pageState != null && !pageState.hidden) {
                    // A failure is logged for that view, and the loop continues.
                    try {
                        view.onPause();
                        view.pauseTimers();
                    } catch (Throwable e) {
                        this.state.logError(key, "@onUnityPlayerActivityStop(): " + key, e);
                    }
                }
            }
        }
    }
}

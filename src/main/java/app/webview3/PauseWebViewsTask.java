package app.webview3;

import android.webkit.WebView;

import app.webview2.PageState;

import java.util.Map;
import java.util.Set;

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
        for (Map.Entry entry : this.state.webViews.entrySet()) {
            WebView view = (WebView) entry.getValue();
            WebViewHost host = this.state;
            Integer key = (Integer) entry.getKey();
            key.getClass();
            PageState pageState;
            synchronized (host) {
                pageState = (PageState) host.pageStates.get(key);
            }
            if (view != null) {
                if (pageState != null && !pageState.hidden) {
                    // A failure is logged for that view, and the loop continues.
                    try {
                        view.onPause();
                        view.pauseTimers();
                    } catch (Throwable e) {
                        WebViewHost webViewHost = this.state;
                        webViewHost.logError((Integer) entry.getKey(), "@onUnityPlayerActivityStop(): " + entry.getKey(), e);
                    }
                }
            }
        }
    }
}

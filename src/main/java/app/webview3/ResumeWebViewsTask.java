package app.webview3;

import android.webkit.WebView;

import app.webview2.PageState;

import java.util.Map;
import java.util.Set;

/**
 * Resumes every non-hidden web view and its timers when the Unity activity starts. Hidden views and
 * views without a page state are left untouched.
 */
public final class ResumeWebViewsTask implements Runnable {
    public final WebViewHost state;

    public ResumeWebViewsTask(WebViewHost state) {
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
                        view.onResume();
                        view.resumeTimers();
                    } catch (Throwable e) {
                        WebViewHost webViewHost = this.state;
                        webViewHost.logError((Integer) entry.getKey(), "@onUnityPlayerActivityStart(): " + entry.getKey(), e);
                    }
                }
            }
        }
    }
}

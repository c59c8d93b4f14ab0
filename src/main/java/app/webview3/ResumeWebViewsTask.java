package app.webview3;

import android.webkit.WebView;

import app.webview2.PageState;

import java.util.Map;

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
                        view.onResume();
                        view.resumeTimers();
                    } catch (Throwable e) {
                        this.state.logError(key, "@onUnityPlayerActivityStart(): " + key, e);
                    }
                }
            }
        }
    }
}

/*
 * Shows one web view. It clears the hidden flag on its page state and then, unless a reveal is
 * pending, resumes the view and its timers, makes the root layout and the view visible, and gives
 * the view focus.
 */
package app.webview3;

import android.view.View;
import android.webkit.WebView;

import app.webview2.PageState;

public final class ShowWebViewRunnable implements Runnable {

    public final WebViewHost host;
    public final int webViewId;

    public ShowWebViewRunnable(WebViewHost host, int webViewId) {
        this.host = host;
        this.webViewId = webViewId;
    }

    @Override
    public final void run() {
        PageState state;
        synchronized (host) {
            state = host.pageStates.get(webViewId);
        }

        if (state == null) {
            return;
        }

        // hidden is cleared before the revealPending check, so it changes even when the view itself is left
        // untouched.
        state.hidden = false;
        if (state.revealPending) {
            return;
        }

        WebView view = host.getWebView(webViewId);
        if (view == null) {
            return;
        }

        try {
            // WebView.resumeTimers acts on all WebViews in the process, undoing a pauseTimers from
            // any hide.
            view.onResume();
            view.resumeTimers();
        } catch (Throwable e) {
            host.logError(webViewId, "@show()", e);
        }

        // The root layout is made visible as well, because a parent left invisible would keep the
        // view hidden even with its own visibility set.
        host.rootLayout.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
        view.requestFocus();
    }
}

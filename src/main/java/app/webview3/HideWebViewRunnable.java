/*
 * Hides one web view. It marks the page state hidden and then, unless a reveal is pending, pauses
 * the view and its timers, sets the view GONE and has the host update its state. Nothing happens
 * when the id has no page state.
 */
package app.webview3;

import android.view.View;
import android.webkit.WebView;

import app.webview2.PageState;

public final class HideWebViewRunnable implements Runnable {

    public final WebViewHost host;
    public final int webViewId;

    public HideWebViewRunnable(WebViewHost host, int webViewId) {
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

        // hidden is set before the revealPending check, so it records the hide even when the view is left
        // untouched.
        state.hidden = true;
        if (state.revealPending) {
            return;
        }

        WebView view = host.getWebView(webViewId);
        if (view == null) {
            return;
        }

        try {
            view.onPause();
            // WebView.pauseTimers acts on all WebViews in the process, not only this one.
            view.pauseTimers();
        } catch (Throwable e) {
            host.logError(webViewId, "@hide()", e);
        }

        view.setVisibility(View.GONE);
        WebViewHost.updateState(host);
    }
}

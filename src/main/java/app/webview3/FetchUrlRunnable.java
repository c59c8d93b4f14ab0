/*
 * Reads the current URL of one web view, stores it in that view's page state and sends it to Unity
 * as OnFetchWebViewURLResult. Nothing is sent when no view exists for the id. The URL is still
 * sent when there is no page state to update.
 */
package app.webview3;

import android.webkit.WebView;

import app.webview2.PageState;

public final class FetchUrlRunnable implements Runnable {

    public final WebViewHost host;
    public final int webViewId;

    public FetchUrlRunnable(WebViewHost host, int webViewId) {
        this.host = host;
        this.webViewId = webViewId;
    }

    @Override
    public final void run() {
        WebView view;
        synchronized (host) {
            view = host.webViews.get(webViewId);
        }
        if (view == null) {
            return;
        }
        
        String url = view.getUrl();
        PageState state = host.getPageState(webViewId);
        if (state != null) {
            state.url = url;
            host.pageStates.put(webViewId, state);
        }
        host.sendMessage(webViewId, "OnFetchWebViewURLResult", view.getUrl());
    }
}

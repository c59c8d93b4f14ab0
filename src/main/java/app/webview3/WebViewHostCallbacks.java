/*
 * Binds a UnityWebChromeClient to one web view id on a WebViewHost. Each call looks up the view,
 * page state, activity or root layout through the host at that moment, and console output is
 * forwarded to Unity as "OnConsoleMessage_Android" for that id.
 */
package app.webview3;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview2.PageState;

public final class WebViewHostCallbacks extends UnityWebChromeClient {
    public final WebViewHost host;

    public WebViewHostCallbacks(WebViewHost host, int webViewId) {
        super(webViewId);
        this.host = host;
    }

    @Override
    public final void updateProgress(PageState state) {
        WebViewHost webViewHost = this.host;
        int id = this.webViewId;
        // Stores the given state object under this id, replacing whatever was there.
        webViewHost.pageStates.put(id, state);
    }

    @Override
    public final WebView getWebView() {
        WebViewHost webViewHost = this.host;
        int id = this.webViewId;
        WebView webView;
        // Locks the host, so the lookup sees a consistent webViews map; the result is null when
        // the id has been removed.
        synchronized (webViewHost) {
            webView = webViewHost.webViews.get(id);
        }
        return webView;
    }

    @Override
    public final void sendToUnity(String message) {
        this.host.sendMessage(this.webViewId, "OnConsoleMessage_Android", message);
    }

    @Override
    public final PageState getWebViewState() {
        WebViewHost webViewHost = this.host;
        int id = this.webViewId;
        PageState state;
        synchronized (webViewHost) {
            state = webViewHost.pageStates.get(id);
        }
        return state;
    }

    @Override
    public final Activity getActivity() {
        return this.host.activity;
    }

    @Override
    public final FrameLayout getRootLayout() {
        return this.host.rootLayout;
    }
}

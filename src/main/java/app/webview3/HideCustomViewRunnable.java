/*
 * Runs the chrome client's onHideCustomView for the page state of the bridge's view. It does
 * nothing if either the page state or its chrome client is null.
 */
package app.webview3;

import app.webview2.PageState;

public final class HideCustomViewRunnable implements Runnable {
    public final JavaScriptBridge bridge;

    public HideCustomViewRunnable(JavaScriptBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        WebViewHost host = bridge.host;
        int id = bridge.viewId;
        PageState tab;
        synchronized (host) {
            tab = host.pageStates.get(id);
        }
        if (tab != null) {
            UnityWebChromeClient webChromeClient = tab.chromeClient;
            if (webChromeClient != null) {
                webChromeClient.onHideCustomView();
            }
        }
    }
}

/*
 * Handles a go-forward intent. It reads web_view_id, looks the view up in the host activity's
 * webViews map and calls goForward, logging any failure under that id. It always returns null.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class GoForwardHandler extends IntentHandler {
    public final IntentHandlerMap host;

    public GoForwardHandler(IntentHandlerMap host) {
        this.host = host;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        int webViewId = intent.getIntExtra("web_view_id", -1);
        // A missing extra gives -1. Both that and an id that is not in the map leave the intent
        // with no effect.
        if (webViewId >= 0) {
            WebView webView = this.host.activity.webViews.get(webViewId);
            if (webView != null) {
                try {
                    webView.goForward();
                } catch (Throwable error) {
                    this.host.activity.logError(webViewId, "@goForward()", error);
                }
            }
        }

        return null;
    }
}

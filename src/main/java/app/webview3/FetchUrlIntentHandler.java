/*
 * Answers a fetch-URL intent. It reads the view's current URL, stores it in that view's page state
 * and returns a Unity message carrying it.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.WebView;

import app.webview2.PageState;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class FetchUrlIntentHandler extends IntentHandler {

    public final IntentHandlerMap host;

    public FetchUrlIntentHandler(final IntentHandlerMap host) {

        this.host = host;
    }

    @Override
    public final Intent execute(final Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);

        // A missing extra yields -1. That skips the lookup and returns a message with id -1 and an
        // empty URL.
        final int viewId = intent.getIntExtra("web_view_id", -1);

        String url = "";
        if (viewId >= 0) {
            final WebView webView = host.activity.webViews.get(viewId);
            if (webView != null) {
                try {
                    url = webView.getUrl();

                    // The state is changed and then put back, so the map holds the updated entry.
                    final PageState state = host.activity.getPageState(viewId);
                    if (state != null) {
                        state.url = url;
                        host.activity.pageStates.put(viewId, state);
                    }
                } catch (Throwable e) {
                    host.activity.logError(viewId, "@fetchWebViewURL()", e);
                }
            }
        }

        return host.activity.createUnityMessage(viewId, "OnFetchWebViewURLResult", url);
    }
}

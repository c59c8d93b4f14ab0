/*
 * Handles redirect_to by loading a new URL into an existing web view after updating its page
 * state. It does nothing when the id is negative, the URL is missing or no view exists for the id.
 * Every path returns null.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.WebView;

import app.webview2.PageState;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class RedirectToIntentHandler extends IntentHandler {

    public final IntentHandlerMap handlers;

    public RedirectToIntentHandler(IntentHandlerMap handlers) {
        this.handlers = handlers;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        int webViewId = intent.getIntExtra("web_view_id", -1);
        String url = intent.getStringExtra("redirect_url");

        // The id defaults to -1 when web_view_id is absent, so this check also catches a missing
        // extra.
        if (webViewId < 0 || url == null) {
            return null;
        }

        UnityWebViewActivity activity = handlers.activity;
        WebView view = activity.webViews.get(webViewId);
        if (view == null) {
            return null;
        }

        // The state is marked redirected and its progress reset to zero before the new load. Failures are
        // logged and never rethrown.
        try {
            PageState state = activity.getPageState(webViewId);
            if (state != null) {
                state.redirected = true;
                state.progress = 0.0D;
                state.url = url;
                activity.putPageState(webViewId, state);
            }

            view.loadUrl(url);
        } catch (Throwable e) {
            activity.logError(webViewId, "@_redirectTo()", e);
        }

        return null;
    }
}

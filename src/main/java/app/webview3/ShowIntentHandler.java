/*
 * Handles the show intent by passing web_view_id to the activity's showWebView. A missing id
 * defaults to -1, and any negative id is ignored. It returns null on every path.
 */
package app.webview3;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ShowIntentHandler extends IntentHandler {

    public final IntentHandlerMap handlers;

    public ShowIntentHandler(IntentHandlerMap handlers) {
        this.handlers = handlers;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        int webViewId = intent.getIntExtra("web_view_id", -1);
        if (webViewId < 0) {
            return null;
        } else {
            UnityWebViewActivity.showWebView(this.handlers.activity, webViewId);
            return null;
        }
    }
}

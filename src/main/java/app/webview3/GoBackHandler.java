/*
 * Moves one web view back in its history, taking the id from the web_view_id extra. An absent or
 * negative id or an unknown view does nothing, and errors are only logged.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class GoBackHandler extends IntentHandler {
    public final IntentHandlerMap host;

    public GoBackHandler(IntentHandlerMap host) {
        this.host = host;
    }

    @Override
    public Intent execute(Intent event) {
        UnityWebViewActivity.logIntent("execute intent", event);

        int webViewId = event.getIntExtra("web_view_id", -1);
        if (webViewId >= 0) {
            WebView view = host.activity.webViews.get(webViewId);
            if (view != null) {
                try {
                    view.goBack();
                } catch (Throwable e) {
                    host.activity.logError(webViewId, "@goBackward()", e);
                }
            }
        }
        // No reply message is produced for this command.
        return null;
    }
}

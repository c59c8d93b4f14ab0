/*
 * Reloads the web view named in an intent.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ReloadIntentHandler extends IntentHandler {

    public final IntentHandlerMap host;

    public ReloadIntentHandler(final IntentHandlerMap host) {

        this.host = host;
    }

    @Override
    public final Intent execute(final Intent intent) {
        // It returns null on every path, so no reply message is produced.
        UnityWebViewActivity.logIntent("execute intent", intent);

        final int viewId = intent.getIntExtra("web_view_id", -1);
        // An absent or negative id ends the call before any view lookup.
        if (viewId < 0) {
            return null;
        }

        final UnityWebViewActivity activity = host.activity;
        final WebView webView = activity.webViews.get(viewId);
        // An unknown id is ignored, and reload failures are logged rather than thrown.
        if (webView != null) {
            try {
                webView.reload();
            } catch (Throwable e) {
                activity.logError(viewId, "@_reload()", e);
            }
        }

        return null;
    }
}

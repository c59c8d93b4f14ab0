/*
 * Sets the user-agent of the web view named in the intent to the intent's "ua" extra. It returns
 * null, so the caller gets no reply intent.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class SetUserAgentHandler extends IntentHandler {
    public final IntentHandlerMap activityHolder;

    public SetUserAgentHandler(IntentHandlerMap map) {
        activityHolder = map;
    }

    @Override
    public final Intent execute(Intent requestIntent) {
        UnityWebViewActivity.logIntent("execute intent", requestIntent);
        // If the extra is absent this is null, and it is passed on unchanged.
        String ua = requestIntent.getStringExtra("ua");
        int webViewId = requestIntent.getIntExtra("web_view_id", -1);
        // A missing view id gives -1, which skips the lookup entirely.
        if (webViewId >= 0) {
            final WebView webView = activityHolder.activity.webViews.get(webViewId);
            if (webView != null) {
                // Failures from the settings call are logged under this view id rather than passed
                // back to the caller.
                try {
                    if (webView.getSettings() != null) {
                        webView.getSettings().setUserAgentString(ua);
                    }
                } catch (Throwable e) {
                    activityHolder.activity.logError(webViewId, "@setUserAgentString()", e);
                }
            }
        }
        // Null is returned on success, on failure and on a skipped lookup alike.
        return null;
    }
}

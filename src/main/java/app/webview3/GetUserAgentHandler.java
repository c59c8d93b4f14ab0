/*
 * Reads the user-agent string of the web view named in the intent. It returns that string wrapped
 * in the reply intent that createUnityMessage builds under the "OnGetUserAgentString" event.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class GetUserAgentHandler extends IntentHandler {
    public final IntentHandlerMap activityHolder;

    public GetUserAgentHandler(IntentHandlerMap map) {
        activityHolder = map;
    }

    @Override
    public final Intent execute(Intent requestIntent) {
        // The empty string is returned when the id is negative, the view is missing, its settings
        // are null or the read throws.
        String result = "";
        UnityWebViewActivity.logIntent("execute intent", requestIntent);
        int webViewId = requestIntent.getIntExtra("web_view_id", -1);
        // A missing extra gives -1, so the lookup is skipped.
        if (webViewId >= 0) {
            WebView webView = activityHolder.activity.webViews.get(webViewId);
            if (webView != null) {
                try {
                    if (webView.getSettings() != null) {
                        result = webView.getSettings().getUserAgentString();
                    }
                } catch (Throwable e) {
                    activityHolder.activity.logError(webViewId, "@getUserAgentString()", e);
                }
            }
        }
        return activityHolder.activity.createUnityMessage(webViewId, "OnGetUserAgentString", result);
    }
}

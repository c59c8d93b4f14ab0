/*
 * Answers whether one web view can navigate back, replying with a message the activity builds. The
 * id comes from the web_view_id extra, and an absent or negative id, an unknown view or a thrown
 * error all give false.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CanGoBackHandler extends IntentHandler {
    public final IntentHandlerMap host;

    public CanGoBackHandler(IntentHandlerMap host) {
        this.host = host;
    }

    @Override
    public Intent execute(Intent event) {
        UnityWebViewActivity.logIntent("execute intent", event);

        int webViewId = event.getIntExtra("web_view_id", -1);
        boolean canGoBackward = false;
        if (webViewId >= 0) {
            WebView view = host.activity.webViews.get(webViewId);
            if (view != null) {
                try {
                    canGoBackward = view.canGoBack();
                } catch (Throwable e) {
                    host.activity.logError(webViewId, "@canGoBackward()", e);
                }
            }
        }
        // The flag is sent as the text true or false, and a reply is built even for id -1.
        return host.activity.createUnityMessage(webViewId, "CanGoBackwardResult", "" + canGoBackward);
    }
}

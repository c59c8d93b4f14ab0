/*
 * Answers whether one web view can navigate forward and returns the activity's reply message with
 * the result. The lookup, default and error handling match the back query: anything but a found
 * view that answers normally leaves the result false.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CanGoForwardHandler extends IntentHandler {
    public final IntentHandlerMap host;

    public CanGoForwardHandler(IntentHandlerMap host) {
        this.host = host;
    }

    @Override
    public Intent execute(Intent event) {
        UnityWebViewActivity.logIntent("execute intent", event);

        // With no web_view_id extra this is -1, which skips the lookup, so the reply says false.
        int webViewId = event.getIntExtra("web_view_id", -1);
        boolean canGoForward = false;
        if (webViewId >= 0) {
            WebView view = host.activity.webViews.get(webViewId);
            if (view != null) {
                try {
                    canGoForward = view.canGoForward();
                } catch (Throwable throwable) {
                    host.activity.logError(webViewId, "@canGoForward()", throwable);
                }
            }
        }
        return host.activity.createUnityMessage(webViewId, "CanGoForwardResult", "" + canGoForward);
    }
}

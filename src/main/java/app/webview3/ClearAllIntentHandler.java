/*
 * Handles the clear_all intent. It wipes cookies, WebView cache and form data, and web storage,
 * then replies with a clear_all_done intent built by the activity. The wiping sits in a static
 * helper, so it can run without a handler instance.
 */
package app.webview3;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ClearAllIntentHandler extends IntentHandler {

    public final IntentHandlerMap handlers;

    public ClearAllIntentHandler(IntentHandlerMap handlers) {
        this.handlers = handlers;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        clearBrowsingData(this.handlers.activity);
        return handlers.activity.createIntent("clear_all_done");
    }

    /**
     * Also used by WebViewHost.clear.
     */
    public static void clearBrowsingData(Context context) {
        // Each of the three clearing steps has its own try block, so a Throwable in one step still
        // lets the later steps run.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } catch (Throwable ignored) {
        }

        try {
            // A temporary WebView is created only to reach the per-view clearing calls, then
            // destroyed. clearCache(true) also removes cached files on disk.
            WebView webView = new WebView(context);
            webView.clearFormData();
            webView.clearHistory();
            webView.clearMatches();
            webView.clearCache(true);
            webView.destroy();
        } catch (Throwable ignored) {
        }

        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Throwable ignored) {
        }
    }
}

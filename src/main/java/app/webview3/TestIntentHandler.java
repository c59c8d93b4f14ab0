/*
 * Handles the test intent by probing whether WebView classes can be used. It replies with a
 * test_result intent whose return_value extra holds the resulting boolean.
 */
package app.webview3;

import android.content.Intent;
import android.webkit.CookieManager;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class TestIntentHandler extends IntentHandler {

    public final IntentHandlerMap handlers;

    public TestIntentHandler(IntentHandlerMap handlers) {
        this.handlers = handlers;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        Intent result = handlers.activity.createIntent("test_result");
        result.putExtra("return_value", webViewWorks());
        return result;
    }

    /**
     * Also used by WebViewHost.test.
     */
    public static boolean webViewWorks() {
        boolean ok;
        try {
            // Any Throwable from CookieManager.getInstance, such as when no WebView implementation
            // can be loaded, makes the probe report false.
            CookieManager.getInstance();
            ok = true;
        } catch (Throwable e) {
            ok = false;
        }
        return ok;
    }
}

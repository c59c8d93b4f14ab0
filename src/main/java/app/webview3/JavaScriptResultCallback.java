/*
 * Receives the result of evaluateJavascript and forwards it to Unity. The result is sent as JSON
 * under "OnJavaScriptResult", paired with the caller's callback name and request id.
 */
package app.webview3;

import android.webkit.ValueCallback;

import app.webview2.JsResponse;

import com.google.gson.Gson;

public final class JavaScriptResultCallback implements ValueCallback<String> {

    public final WebViewHost manager;

    public final int webViewId;

    public final String callback;

    public final String id;

    public JavaScriptResultCallback(final WebViewHost manager, final String callback, final int webViewId, final String id) {

        super();

        this.manager = manager;

        this.callback = callback;

        this.webViewId = webViewId;

        this.id = id;
    }

    @Override
    public final void onReceiveValue(final String value) {

        try {
            // With no callback name, the result is dropped silently.
            if ((callback != null) && (callback.length() > 0)) {
                manager.logInfo(webViewId, "@evaluateJavascript.ValueCallback(): " + value);

                // Forward the script result to Unity as JSON
                manager.logInfo(webViewId, "@sendJavaScriptResultToUnity: " + value);
                final Gson gson = manager.gson;
                final JsResponse response = new JsResponse();
                response.value = value;
                response.callback = callback;
                response.id = id;
                manager.sendMessage(webViewId, "OnJavaScriptResult", gson.toJson(response));
            }
        } catch (Throwable e) {
            manager.logError(webViewId, "@evaluateJavascript.ValueCallback()", e);
            // The error echoes the same callback and id, so Unity can match it to its request.
            manager.sendJavaScriptError(webViewId, e.getMessage(), callback, id);
        }
    }
}

/*
 * Receives the result of an evaluateJavascript call and forwards it to Unity as an
 * OnJavaScriptResult message. The message holds a JSON-encoded JsResponse that echoes the
 * request's id and callback. A result is sent only when the request names a non-empty callback;
 * otherwise the value is dropped without logging.
 */
package app.webview3;

import android.webkit.ValueCallback;

import app.webview2.JsRequest;
import app.webview2.JsResponse;
import app.webview2.PageState;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class EvaluateJsCallback implements ValueCallback {

    public final UnityWebViewActivity activity;
    public final JsRequest request;

    public EvaluateJsCallback(UnityWebViewActivity activity, JsRequest request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void onReceiveValue(Object data) {
        // The cast sits outside the try block, so it is not covered by the error reply below.
        String value = (String) data;

        try {
            // When the callback is null or empty, nothing is logged or sent on the success path.
            if (request.callback != null && request.callback.length() > 0) {
                activity.logWebViewMessage(request.webViewId,
                        "@evaluateJavascript.ValueCallback(): " + value);
                JsResponse response = new JsResponse();
                response.value = value;
                response.callback = request.callback;
                response.id = request.id;
                activity.sendToUnity(activity.createUnityMessage(
                        request.webViewId, "OnJavaScriptResult",
                        activity.gson.toJson(response)
                ));
            }
        } catch (Throwable e) {
            // Any failure still sends a reply with error set and the same id and callback. Logging
            // happens only while the page has extraLog set.
            PageState state = activity.getPageState(request.webViewId);
            if (state != null && state.extraLog) {
                activity.logError(request.webViewId, "@evaluateJavascript.ValueCallback()", e);
            }
            JsResponse response = new JsResponse();
            // The error field takes the exception message, which can be null. The value field
            // stays unset in this reply.
            response.error = e.getMessage();
            response.callback = request.callback;
            response.id = request.id;
            activity.sendToUnity(activity.createUnityMessage(
                    request.webViewId, "OnJavaScriptResult",
                    activity.gson.toJson(response)
            ));
        }
    }
}

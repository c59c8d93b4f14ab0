/*
 * Handles an intent that carries a JsRequest under the extra "javascript_invoke". It passes the
 * request to the activity reached through the holder and returns that call's intent, or null when
 * the extra is absent.
 */
package app.webview3;

import android.content.Intent;

import app.webview2.JsRequest;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class JavascriptInvokeIntentHandler extends IntentHandler {
    public final IntentHandlerMap holder;

    public JavascriptInvokeIntentHandler(IntentHandlerMap holder) {
        this.holder = holder;
    }

    @Override
    public final Intent execute(Intent intent) {
        // The class loader must be set before the parcelable is read, or JsRequest cannot be
        // unmarshalled from the extras.
        intent.setExtrasClassLoader(JsRequest.class.getClassLoader());
        UnityWebViewActivity.logIntent("execute intent", intent);
        JsRequest request = (JsRequest) intent.getParcelableExtra("javascript_invoke");
        if (request == null) {
            return null;
        }
        return this.holder.activity.runJavaScript(request);
    }
}

/*
 * Handles the open intent. It reads a ViewState parcelable and an optional flags bundle, then asks
 * the activity to create the web view. A missing ViewState makes it do nothing. It returns null on
 * both paths.
 */
package app.webview3;

import android.content.Intent;
import android.os.Bundle;

import app.webview2.ViewState;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class OpenIntentHandler extends IntentHandler {

    public final IntentHandlerMap handlers;

    public OpenIntentHandler(IntentHandlerMap handlers) {
        this.handlers = handlers;
    }

    @Override
    public final Intent execute(Intent intent) {
        // The class loader is set before the parcelable is read, so ViewState can be unmarshalled
        // from the extras.
        intent.setExtrasClassLoader(ViewState.class.getClassLoader());
        UnityWebViewActivity.logIntent("execute intent", intent);
        ViewState state = (ViewState) intent.getParcelableExtra("web_view_parameters");

        if (state == null) {
            return null;
        } else {
            Bundle flags = intent.getBundleExtra("web_view_flags");
            UnityWebViewActivity.createWebView(this.handlers.activity, state, flags);
            return null;
        }
    }
}

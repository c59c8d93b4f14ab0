/*
 * Handles the close_all intent by asking the activity to destroy all of its web views. It returns
 * null rather than a reply intent.
 */
package app.webview3;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CloseAllIntentHandler extends IntentHandler {

    public final IntentHandlerMap handlers;

    public CloseAllIntentHandler(IntentHandlerMap handlers) {
        this.handlers = handlers;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        this.handlers.activity.destroyWebViews();
        return null;
    }
}

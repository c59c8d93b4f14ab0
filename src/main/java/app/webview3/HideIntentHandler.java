/*
 * Handles a hide request. It logs the intent, reads the web_view_id extra and asks
 * UnityWebViewActivity to hide that view in the activity of its IntentHandlerMap.
 */
package app.webview3;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class HideIntentHandler extends IntentHandler {
    public final IntentHandlerMap holder;

    public HideIntentHandler(IntentHandlerMap holder) {
        this.holder = holder;
    }

    @Override
    public final Intent execute(Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);
        int id = intent.getIntExtra("web_view_id", -1);
        // A missing web_view_id defaults to -1, so the intent is ignored. No reply intent is ever
        // returned.
        if (id < 0) {
            return null;
        }
        // Any id from 0 up passes. For example, 3 calls hideWebView(activity, 3).
        UnityWebViewActivity.hideWebView(this.holder.activity, id);
        return null;
    }
}

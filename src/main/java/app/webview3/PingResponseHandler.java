/*
 * Records a ping answer. When its intent arrives, it logs it and sets pingAnswered on the activity
 * held by its IntentHandlerMap; this handler never resets the flag.
 */
package app.webview3;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class PingResponseHandler extends IntentHandler {

    public final IntentHandlerMap host;

    public PingResponseHandler(final IntentHandlerMap host) {

        this.host = host;
    }

    @Override
    public final Intent execute(final Intent intent) {
        UnityWebViewActivity.logIntent("execute intent", intent);

        // The intent's extras are ignored. This handler only sets the flag to true and sends no
        // reply.
        host.activity.pingAnswered = true;

        return null;
    }
}

/*
 * Receives broadcast intents for the activity and passes each one that has an action to the
 * activity's handleIntent, posted to the UI thread.
 */
package app.webview3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class IntentReceiver extends BroadcastReceiver {
    public final UnityWebViewActivity activity;

    public IntentReceiver(UnityWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UnityWebViewActivity.logIntent("recv by WebViewActivity", intent);
        // A null intent, or one with no action, is logged above but never dispatched.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                activity.runOnUiThread(new IntentDispatchTask(this, intent));
            }
        }
    }
}

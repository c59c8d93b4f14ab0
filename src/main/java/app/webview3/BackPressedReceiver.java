/*
 * Handles the back_pressed broadcast registered in BroadcastReceiverMap. It logs the intent and
 * posts a BackKeyRunnable, built with this receiver, to the UI thread of the plugin's activity.
 */
package app.webview3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BackPressedReceiver extends BroadcastReceiver {
    public final BroadcastReceiverMap handlerMap;

    public BackPressedReceiver(BroadcastReceiverMap handlerMap) {
        this.handlerMap = handlerMap;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);
        // Without an activity there is no UI thread to post to, so the broadcast is dropped.
        Activity activity = this.handlerMap.plugin.activity;
        if (activity != null) {
            // The runnable gets this receiver, and through handlerMap it can reach the plugin.
            activity.runOnUiThread(new BackKeyRunnable(this));
        }
    }
}

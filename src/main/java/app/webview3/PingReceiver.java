/*
 * Answers a ping broadcast by having the plugin send a ping_resp action. It uses id -1 rather than
 * a web view id.
 */
package app.webview3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PingReceiver extends BroadcastReceiver {

    public final BroadcastReceiverMap host;

    public PingReceiver(BroadcastReceiverMap host) {
        this.host = host;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);
        host.plugin.sendAction(-1, "ping_resp");
    }
}

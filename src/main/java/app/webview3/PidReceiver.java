/*
 * A broadcast receiver that reads the activity_pid extra, defaulting to 0 when absent. It passes
 * the pid, together with the plugin, to UnityWebViewProxy.onActivityReady.
 */
package app.webview3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PidReceiver extends BroadcastReceiver {

    public final BroadcastReceiverMap host;

    public PidReceiver(BroadcastReceiverMap host) {
        this.host = host;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);

        int pid = intent.getIntExtra("activity_pid", 0);
        UnityWebViewProxy.onActivityReady(host.plugin, pid);
    }
}

/*
 * Handles a kill broadcast by killing the process named by activity_pid. If that pid equals the
 * one the plugin recorded, it clears plugin state, sets status 1 and forgets the pid. It then
 * reapplies start/stop mode, sends ForceCloseAll when force is set, and schedules a delayed pid
 * reset.
 */
package app.webview3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixtefen.unity.webview.WebViewManager;

public final class ProcessKillReceiver extends BroadcastReceiver {

    public final BroadcastReceiverMap host;

    public ProcessKillReceiver(BroadcastReceiverMap host) {
        this.host = host;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);

        // Passing 0 for both enter and exit animations turns off the transition animation.
        host.plugin.activity.overridePendingTransition(0, 0);
        int pid = intent.getIntExtra("activity_pid", 0);

        // Only positive pids are killed. A missing extra yields 0 and is skipped.
        if (pid > 0) {
            try {
                android.os.Process.killProcess(pid);
            } catch (Throwable e) {
                Log.e("UWVActivityProxy", "kill pid " + pid, e);
            }
        }

        boolean killed = false;

        // Only reset when the killed process is the one currently hosting the web views.
        synchronized (this) {
            if ((host.plugin.activityPid != 0) && (host.plugin.activityPid == pid)) {
                host.plugin.clearStates();
                host.plugin.status = 1;
                if (UnityWebViewProxy.debugLog) {
                    Log.i("UWVActivityProxy",
                          "close_all setting status to ".concat(ProxyStatusNames.toName(host.plugin.status)));
                }

                host.plugin.activityPid = 0;
                killed = true;
            }
        }

        // The follow-up steps run outside the synchronized block and only after this receiver has
        // reset the recorded pid.
        if (killed) {
            host.plugin.applyStartStopMode(false);
            if (intent.getBooleanExtra("force", false)) {
                WebViewManager.send("ForceCloseAll", "");
            }
            host.plugin.resetActivityPidDelayed();
        }
    }
}

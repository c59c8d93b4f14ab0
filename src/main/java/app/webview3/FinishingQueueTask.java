/*
 * Sets the proxy status to 1, then drains pendingActions from the front while holding that queue's
 * lock. Each action is logged and handed to dispatchAction in queue order.
 */
package app.webview3;

public final class FinishingQueueTask implements Runnable {
    public final UnityWebViewProxy plugin;

    public FinishingQueueTask(UnityWebViewProxy plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        this.plugin.status = 1;
        synchronized (this.plugin.pendingActions) {
            while (!this.plugin.pendingActions.isEmpty()) {
                // The check runs before every action, so once status is no longer 1 the remaining
                // actions stay queued.
                if (this.plugin.status != 1) {
                    return;
                }
                PendingAction pendingAction = this.plugin.pendingActions.pollFirst();
                UnityWebViewProxy.logPendingAction("processing finishing queue", pendingAction);
                this.plugin.dispatchAction(pendingAction);
            }
        }
    }
}

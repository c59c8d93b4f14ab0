package app.webview3;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class FinishCheckTask implements Runnable {
    public final UnityWebViewActivity activity;

    public FinishCheckTask(UnityWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Skips the finish once the proxy has answered the ping.
        if (this.activity.pingAnswered) {
            return;
        }
        this.activity.finishActivity();
    }
}

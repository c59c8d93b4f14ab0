package app.webview3;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class FinishCheckTask implements Runnable {
    public final UnityWebViewActivity activity;

    public FinishCheckTask(UnityWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Skips the check once the activity has already finished.
        if (this.activity.finished) {
            return;
        }
        this.activity.checkFinish();
    }
}

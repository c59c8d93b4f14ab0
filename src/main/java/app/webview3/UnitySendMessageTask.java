package app.webview3;

import com.ixtefen.unity.webview.UnityWebViewActivity;

/**
 * Defers a unitySendMessage call to whichever thread runs this task. The pair's fields are read
 * only at that point.
 */
public final class UnitySendMessageTask implements Runnable {
    public final UnityWebViewActivity activity;
    public final int viewId;
    public final String message;
    public final IdStringPair params;

    public UnitySendMessageTask(UnityWebViewActivity activity, int viewId, String message, IdStringPair params) {
        this.activity = activity;
        this.viewId = viewId;
        this.message = message;
        this.params = params;
    }

    @Override
    public final void run() {
        UnityWebViewActivity activity = this.activity;
        int id = this.viewId;
        String msg = this.message;
        IdStringPair pair = this.params;
        UnityWebViewActivity.requestPermissionOnUiThread(activity, id, msg, pair.userAgent, pair.viewId);
    }
}

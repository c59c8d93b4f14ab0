/*
 * Captures all that is needed to ask for a permission for one web view, so that
 * requestPermissionOnUiThread can be posted and called later.
 */
package app.webview3;

import com.ixtefen.unity.webview.UnityWebViewActivity;

/**
 * Defers a requestPermissionOnUiThread call to whichever thread runs this task. The pair's fields are read
 * only at that point.
 */
public final class PermissionRequestTask implements Runnable {
    public final UnityWebViewActivity activity;
    public final int viewId;
    public final String promiseId;
    public final IdStringPair params;

    public PermissionRequestTask(UnityWebViewActivity activity, int viewId, String promiseId, IdStringPair params) {
        this.activity = activity;
        this.viewId = viewId;
        this.promiseId = promiseId;
        this.params = params;
    }

    @Override
    public final void run() {
        // The static call takes the activity as its first argument, and viewId and promiseId pass
        // through unchanged.
        UnityWebViewActivity.requestPermissionOnUiThread(activity, viewId, promiseId, params.permission, params.requestCode);
    }
}

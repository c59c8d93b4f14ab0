/*
 * Holds one web view action: its view id, action name, extras and launch flag, plus a PageState
 * that is attached later. WebViewHost keeps such actions in its loadQueue and in its pending
 * field.
 */
package app.webview3;

import android.os.Bundle;

import app.webview2.PageState;

public final class PendingAction {
    public final int webViewId;

    public final String action;

    public final Bundle extras;

    public final boolean launch;

    /**
     * The only mutable field; it is assigned after construction, not by the constructor.
     */
    public PageState pageState;

    public PendingAction(int webViewId, String action, Bundle extras, boolean launch) {
        this.webViewId = webViewId;
        this.action = action;
        this.extras = extras;
        this.launch = launch;
    }
}

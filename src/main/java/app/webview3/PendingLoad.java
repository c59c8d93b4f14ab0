package app.webview3;

import android.os.Bundle;

import app.webview2.PageState;

public final class PendingLoad {
    public final int webViewId;

    public final String url;

    public final Bundle extras;

    public final boolean enabled;

    /**
     * The only mutable field; it is assigned after construction, not by the constructor.
     */
    public PageState viewState;

    public PendingLoad(int webViewId, String url, Bundle extras, boolean enabled) {
        this.webViewId = webViewId;
        this.url = url;
        this.extras = extras;
        this.enabled = enabled;
    }
}

package app.webview3;

/**
 * Immutable record of a pending permission request: the view id, the page's promise id and the permission.
 */
public final class PageMessage {
    public final int viewId;
    public final String promiseId;
    public final String permission;

    public PageMessage(int viewId, String promiseId, String permission) {
        this.viewId = viewId;
        this.promiseId = promiseId;
        this.permission = permission;
    }
}

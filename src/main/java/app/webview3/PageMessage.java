package app.webview3;

/**
 * Immutable message for the host: the target view id, the event name and a string payload.
 */
public final class PageMessage {
    public final int viewId;
    public final String name;
    public final String value;

    public PageMessage(int viewId, String name, String value) {
        this.viewId = viewId;
        this.name = name;
        this.value = value;
    }
}

package app.webview3;

/**
 * Immutable pairing of a view id with a user-agent string.
 */
public final class IdStringPair {
    public final int viewId;
    public final String userAgent;

    public IdStringPair(int viewId, String userAgent) {
        this.userAgent = userAgent;
        this.viewId = viewId;
    }
}

package app.webview3;

/**
 * Wraps a WebViewHost.reportResult call so it can be posted as a Runnable. Arguments are captured
 * at construction and passed unchanged.
 */
public final class ReportResultRunnable implements Runnable {

    public final WebViewHost host;
    public final int webViewId;
    public final String name;
    public final String value;
    public final String extra;

    public ReportResultRunnable(WebViewHost host, int webViewId, String name, String value,
                                String extra) {
        this.host = host;
        this.webViewId = webViewId;
        this.name = name;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        WebViewHost.handleJsCall(host, webViewId, name, value, extra);
    }
}

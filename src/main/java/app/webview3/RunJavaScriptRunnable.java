/*
 * Holds the arguments of one JavaScript run so that runJavascript can post the call to the UI
 * thread.
 */
package app.webview3;

/**
 * Wraps a WebViewHost.handleJsCall call so it can be posted as a Runnable. Arguments are captured
 * at construction and passed unchanged.
 */
public final class RunJavaScriptRunnable implements Runnable {

    public final WebViewHost host;
    public final int webViewId;
    public final String code;
    public final String callback;
    public final String requestId;

    public RunJavaScriptRunnable(WebViewHost host, int webViewId, String code, String callback,
                                 String requestId) {
        this.host = host;
        this.webViewId = webViewId;
        this.code = code;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        // No error escapes here: a missing view or a failing evaluation reaches the view's game
        // object as an OnJavaScriptResult message that carries the error.
        WebViewHost.handleJsCall(host, webViewId, code, callback, requestId);
    }
}

/*
 * Handles a screenshot request for one web view. It looks up the view under the host lock and
 * reports OnCaptureScreenshotFailure when the view is gone or a capture for that id is still
 * running. Otherwise it marks the id as in progress and passes the capture to either PixelCopy or
 * View.draw.
 */
package app.webview3;

import android.os.Build;
import android.webkit.WebView;

public final class CaptureScreenshotRunnable implements Runnable {

    public final WebViewHost host;
    public final int webViewId;
    public final String fileName;

    public CaptureScreenshotRunnable(WebViewHost host, int webViewId, String fileName) {
        this.host = host;
        this.webViewId = webViewId;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        WebView view;
        synchronized (host) {
            view = host.webViews.get(webViewId);
        }
        if (view == null) {
            host.sendMessage(webViewId, "OnCaptureScreenshotFailure", "WebView is unavailable");
            return;
        }

        // Set.add returns false when the id is already present. A second request for the same web
        // view is therefore refused rather than run alongside the first.
        if (!host.capturesInProgress.add(webViewId)) {
            host.sendMessage(webViewId, "OnCaptureScreenshotFailure",
                    "Screenshot capture is already in progress");
            return;
        }

        // PixelCopy needs API 26; otherwise draw the view into a bitmap.
        if (UnityWebViewProxy.captureScreenshotImpl == 0 || Build.VERSION.SDK_INT < 26) {
            host.captureWithDraw(webViewId, fileName, view);
        } else {
            WebViewHost.captureWithPixelCopy(host, webViewId, fileName, view);
        }
    }
}

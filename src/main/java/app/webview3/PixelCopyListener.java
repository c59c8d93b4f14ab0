/*
 * Completes a PixelCopy screenshot. On success the bitmap is saved and its path sent. On a copy
 * failure the capture falls back to drawing the view, and any Throwable becomes a failure message.
 * The bitmap is recycled in every case once the callback ends.
 */
package app.webview3;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.webkit.WebView;

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

    public final WebViewHost host;
    public final int webViewId;
    public final String fileName;
    public final Bitmap bitmap;
    public final WebView view;

    public PixelCopyListener(WebViewHost host, int webViewId, String fileName, Bitmap bitmap,
                             WebView view) {
        this.host = host;
        this.webViewId = webViewId;
        this.fileName = fileName;
        this.bitmap = bitmap;
        this.view = view;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        try {
            if (result == PixelCopy.SUCCESS) {
                String path = host.saveScreenshot(fileName, bitmap);
                // The id is removed from capturesInProgress before a message is sent. If another
                // path already removed it, remove returns false and no second result goes out for
                // this capture.
                if (host.capturesInProgress.remove(webViewId)) {
                    host.sendMessage(webViewId, "OnCaptureScreenshotSuccess", path);
                }
            } else {
                host.logInfo(webViewId,
                        "@captureScreenshot(): PixelCopy failed with " + result + ", falling back"
                                + " to View.draw");
                host.captureWithDraw(webViewId, fileName, view);
            }
        } catch (Throwable error) {
            // The exception class name stands in for the message when getMessage returns null.
            String message =
                    error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            if (host.capturesInProgress.remove(webViewId)) {
                host.sendMessage(webViewId, "OnCaptureScreenshotFailure", message);
            }
        } finally {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}

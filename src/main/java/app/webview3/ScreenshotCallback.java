/*
 * Completes a PixelCopy screenshot of a web view. A successful copy is saved and its path
 * reported. A failed copy falls back to drawing the view. Any thrown error becomes an
 * OnCaptureScreenshotFailure message. Each outcome goes through finishScreenshot. The bitmap is
 * recycled once the callback finishes, so callers must not use it after this point. The
 * constructor captures everything the callback needs later.
 */
package app.webview3;

  // implement android.view.PixelCopy.OnPixelCopyFinishedListener
  public final class ScreenshotCallback implements android.view.PixelCopy.OnPixelCopyFinishedListener
  {
    public ScreenshotCallback(com.ixtefen.unity.webview.UnityWebViewActivity activity, int webViewId, String fileName, android.graphics.Bitmap bitmap, android.webkit.WebView webView)
    {
      this.activity = activity;
      this.webViewId = webViewId;
      this.fileName = fileName;
      this.bitmap = bitmap;
      this.webView = webView;
    }

    // implement android.view.PixelCopy.OnPixelCopyFinishedListener
    @Override
    public final void onPixelCopyFinished(int copyResult)
    {
      try {
        // On success, the pixels copied into bitmap are saved as fileName.jpg, and its path is sent as
        // OnCaptureScreenshotSuccess.
        if (copyResult == android.view.PixelCopy.SUCCESS) {
          String path = com.ixtefen.unity.webview.UnityWebViewActivity.saveScreenshot(activity, fileName, bitmap);
          activity.finishScreenshot(webViewId, activity.createUnityMessage(webViewId, "OnCaptureScreenshotSuccess", path));
        } else {
          // A non-success result code is logged with its number, and the message from
          // captureViewBitmap is sent instead, reusing the same file name.
          activity.logWebViewMessage(webViewId, "@captureScreenshot(): PixelCopy failed with " + copyResult + ", falling back to View.draw");
          activity.finishScreenshot(webViewId, activity.captureViewBitmap(webViewId, fileName, webView));
        }
      } catch (Throwable error) {
        // An exception with no message is reported by its simple class name; for example, a
        // NullPointerException without a message is sent as "NullPointerException".
        String errorMessage = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        activity.finishScreenshot(webViewId, activity.createUnityMessage(webViewId, "OnCaptureScreenshotFailure", errorMessage));
      } finally {
        // The check skips recycle when the bitmap is already recycled by the time the finally
        // block runs.
        if (!bitmap.isRecycled()) {
          bitmap.recycle();
        }
      }
    }

    public final com.ixtefen.unity.webview.UnityWebViewActivity activity;
    public final int webViewId;
    public final String fileName;
    public final android.graphics.Bitmap bitmap;
    public final android.webkit.WebView webView;
  }

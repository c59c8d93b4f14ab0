/*
 * Builds the clear-cache result text from the owning host and sends it to WebViewManager under the
 * name "OnClearCache", wrapped as a Runnable so it can run later.
 */
package app.webview3;

import com.ixtefen.unity.webview.WebViewManager;

  public final class ClearCacheRunnable implements Runnable
  {
    public ClearCacheRunnable(WebViewHost owner)
    {
      this.owner = owner;
    }

    // override Runnable
    @Override
    public final void run()
    {
      String parameters = WebViewHost.clearCacheMessage(owner);
      WebViewManager.send("OnClearCache", parameters);
    }

    public final WebViewHost owner;
  }

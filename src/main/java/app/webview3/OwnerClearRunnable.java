/*
 * Runs WebViewHost.clear on its owning host when executed, so the clear step can be scheduled as a
 * Runnable.
 */
package app.webview3;

  public final class OwnerClearRunnable implements Runnable
  {
    public OwnerClearRunnable(WebViewHost owner)
    {
      this.owner = owner;
    }

    // override Runnable
    @Override
    public final void run()
    {
      WebViewHost.clear(owner);
    }

    public final WebViewHost owner;
  }

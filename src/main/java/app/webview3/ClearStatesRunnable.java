/*
 * Lets WebViewHost.clearStates be posted as a task, which empties the host's pageStates under its
 * lock and leaves the web views in place.
 */
package app.webview3;

  /**
   * Runs WebViewHost.clearStates(owner) on whichever thread this is posted to.
   */
  public final class ClearStatesRunnable implements Runnable
  {
    public ClearStatesRunnable(WebViewHost owner)
    {
      this.owner = owner;
    }

    // override Runnable
    @Override
    public final void run()
    {
      WebViewHost.clearStates(owner);
    }

    public final WebViewHost owner;
  }

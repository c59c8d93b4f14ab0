package app.webview3;

  /**
   * Runs WebViewHost.clearStates(owner) on whichever thread this is posted to.
   */
  public final class OwnerDelegateRunnable implements Runnable
  {
    public OwnerDelegateRunnable(WebViewHost owner)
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

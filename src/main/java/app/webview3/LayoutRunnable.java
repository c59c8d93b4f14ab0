/*
 * Marks the chrome client's custom view container as needing layout, wrapped as a Runnable for
 * deferred execution.
 */
package app.webview3;

  public final class LayoutRunnable implements Runnable
  {
    public LayoutRunnable(UnityWebChromeClient owner)
    {
      this.owner = owner;
    }

    // override Runnable
    @Override
    public final void run()
    {
      owner.customViewContainer.forceLayout();
    }

    public final UnityWebChromeClient owner;
  }

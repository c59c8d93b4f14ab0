/*
 * Marks the activity ready, notifies Unity with a "ready" intent, and then calls handleIntent with
 * null.
 */
package app.webview3;

import com.ixtefen.unity.webview.UnityWebViewActivity;

  public final class ReadyRunnable implements Runnable
  {
    public ReadyRunnable(UnityWebViewActivity activity)
    {
      this.activity = activity;
    }

    // override Runnable
    @Override
    public final void run()
    {
      activity.ready = true;
      activity.sendToUnity(activity.createIntent("ready"));
      activity.handleIntent(null);
    }

    public final UnityWebViewActivity activity;
  }

/*
 * Handles a close intent by dropping the page state stored for the intent's web view id and, when
 * a view exists for that id, unregistering it, detaching it from its parent and destroying it;
 * every path returns null.
 */
package app.webview3;

  public final class CloseIntentHandler extends IntentHandler
  {
    public final IntentHandlerMap holder;

    public CloseIntentHandler(IntentHandlerMap holder)
    {
      this.holder = holder;
    }

    // override IntentHandler
    @Override
    public final android.content.Intent execute(android.content.Intent intent)
    {
      com.ixtefen.unity.webview.UnityWebViewActivity.logIntent("execute intent", intent);
      int webViewId = intent.getIntExtra("web_view_id", -1);
      // A missing "web_view_id" extra reads as -1, so intents without an id are ignored.
      if (webViewId < 0) {
        return null;
      }
      com.ixtefen.unity.webview.UnityWebViewActivity activity = holder.activity;
      activity.putPageState(webViewId, null);
      android.webkit.WebView view = activity.webViews.get(webViewId);
      if (view != null) {
        // Any error while unregistering, detaching or destroying is logged against the id instead
        // of propagating, and null is still returned.
        try {
          activity.webViews.remove(Integer.valueOf(webViewId));
          ((android.widget.FrameLayout)view.getParent()).removeView(view);
          view.destroy();
        } catch (Throwable error) {
          activity.logError(webViewId, "@_close()", error);
        }
      }
      return null;
    }
  }

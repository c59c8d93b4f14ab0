/*
 * Stores a PageState received by broadcast under the web view id carried in the same intent.
 */
package app.webview3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.webview2.PageState;

  public final class WebViewStatusReceiver extends BroadcastReceiver
  {
    public WebViewStatusReceiver(BroadcastReceiverMap owner)
    {
      this.owner = owner;
    }

    // override BroadcastReceiver
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      // The class loader is set so the PageState parcelable can be read from the extras.
      intent.setExtrasClassLoader(PageState.class.getClassLoader());
      UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);
      // A missing id reads as -1 and a missing status as null, and both are passed to setPageState
      // unchanged.
      int webViewId = intent.getIntExtra("web_view_id", -1);
      PageState status = (PageState)intent.getParcelableExtra("web_view_status");
      owner.plugin.setPageState(webViewId, status);
    }

    public final BroadcastReceiverMap owner;
  }

/*
 * Relays a broadcast message to a Unity GameObject. It reads the web view id, method name and
 * parameters, and for URL fetch results stores the returned URL in that web view's page state. It
 * then sends the call through the plugin's messenger to the GameObject named in the page state.
 */
package app.webview3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.webview2.PageState;

  public final class UnityMessageReceiver extends BroadcastReceiver
  {
    public UnityMessageReceiver(BroadcastReceiverMap owner)
    {
      this.owner = owner;
    }

    // override BroadcastReceiver
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);
      int webViewId = intent.getIntExtra("web_view_id", -1);
      String unityMethod = intent.getStringExtra("unity_method");
      String unityMethodParams = intent.getStringExtra("unity_method_parameters");

      // A missing "unity_method" extra makes this switch throw a NullPointerException, because
      // switching on a null String does so.
      switch (unityMethod)
      {
      // For URL fetch results, the parameters are stored as the page url, and the state is put
      // back under the same id.
      case "OnFetchWebViewURLResult":
          PageState state = owner.plugin.getPageState(webViewId);
          if (state != null) {
            state.url = unityMethodParams;
            owner.plugin.pageStates.put(webViewId, state);
          }
          break;
      }

      UnityWebViewProxy plugin = owner.plugin;
      PageState state = plugin.getPageState(webViewId);
      // The message is dropped when the id has no state, the GameObject name is null or empty, or
      // no messenger is set.
      if(state != null && state.gameObjectName != null && state.gameObjectName.length() > 0 && plugin.messenger != null)
      {
        plugin.messenger.Send(state.gameObjectName, unityMethod, unityMethodParams);
      }
    }

    public final BroadcastReceiverMap owner;
  }

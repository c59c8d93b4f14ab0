/*
 * Ends the plugin's testing state when a test-result broadcast arrives and forwards the boolean
 * "return_value" extra to WebViewManager under "testResult".
 */
package app.webview3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtefen.unity.webview.WebViewManager;

  public final class TestResultReceiver extends BroadcastReceiver
  {
    public TestResultReceiver(BroadcastReceiverMap owner)
    {
      this.owner = owner;
    }

    // override BroadcastReceiver
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      UnityWebViewProxy plugin = owner.plugin;
      plugin.testing = false;
      UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);
      // A missing extra defaults to false, so "false" is sent rather than no message.
      boolean testResult = intent.getBooleanExtra("return_value", false);
      // Concatenating with "" turns the boolean into the text "true" or "false".
      WebViewManager.send("testResult", testResult + "");
    }

    public final BroadcastReceiverMap owner;
  }

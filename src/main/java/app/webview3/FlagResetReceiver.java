/*
 * Sets the plugin's clearing flag back to false when its broadcast arrives and then logs the
 * intent; none of the intent's extras are read.
 */
package app.webview3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

  public final class FlagResetReceiver extends BroadcastReceiver
  {
    public FlagResetReceiver(BroadcastReceiverMap owner)
    {
      this.owner = owner;
    }

    // override BroadcastReceiver
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      UnityWebViewProxy plugin = owner.plugin;
      plugin.clearing = false;
      UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);
    }

    public final BroadcastReceiverMap owner;
  }

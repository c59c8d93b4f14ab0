/*
 * Forwards a Configuration carried in a broadcast to the plugin activity's onConfigurationChanged,
 * so the host activity sees configuration changes reported by the sender.
 */
package app.webview3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

  public final class ConfigurationReceiver extends BroadcastReceiver
  {
    public ConfigurationReceiver(BroadcastReceiverMap owner)
    {
      this.owner = owner;
    }

    // override BroadcastReceiver
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      // The extras class loader is set before the extra is read so the Configuration parcelable
      // can be unparceled.
      intent.setExtrasClassLoader(Configuration.class.getClassLoader());
      UnityWebViewProxy.logIntent("recv by UnityPlayerActivity", intent);

      Configuration configuration = (Configuration)intent.getParcelableExtra("configuration");
      UnityWebViewProxy plugin = owner.plugin;
      Activity parent = plugin.activity;
      // When the plugin has no activity, the configuration is dropped.
      if (parent != null) {
        parent.onConfigurationChanged(configuration);
      }
    }

    public final BroadcastReceiverMap owner;
  }

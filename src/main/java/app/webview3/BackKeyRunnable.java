/*
 * Simulates a hardware Back press on the plugin's activity by dispatching a key-down and then a
 * key-up Back event, reaching the activity through the owning receiver's handler map.
 */
package app.webview3;

import android.view.KeyEvent;

  public final class BackKeyRunnable implements Runnable
  {
    public BackKeyRunnable(BackPressedReceiver owner)
    {
      this.owner = owner;
    }

    // override Runnable
    @Override
    public final void run()
    {
      owner.handlerMap.plugin.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      owner.handlerMap.plugin.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    public final BackPressedReceiver owner;
  }

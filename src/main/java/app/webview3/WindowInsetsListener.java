/*
 * Tracks system bar insets for the activity. Each time insets are applied, it records the system
 * bar insets only while the keyboard is hidden, so keyboard insets never replace them. If the
 * activity has window focus, it then re-lays out its views.
 */
package app.webview3;

import android.util.Log;

import com.ixtefen.unity.webview.UnityWebViewActivity;

  // implement android.view.View.OnApplyWindowInsetsListener
  public final class WindowInsetsListener implements android.view.View.OnApplyWindowInsetsListener
  {
    public WindowInsetsListener(UnityWebViewActivity activity)
    {
      this.activity = activity;
    }

    // implement android.view.View.OnApplyWindowInsetsListener
    @Override
    public final android.view.WindowInsets onApplyWindowInsets(android.view.View v, android.view.WindowInsets w)
    {
      boolean imeVisible = w.isVisible(android.view.WindowInsets.Type.ime());
      if (UnityWebViewActivity.debugLog) {
        Log.i("UWVActivity", "onApplyWindowInsets: insets.isVisible(ime): " + imeVisible);
      }
      // system bar insets are only refreshed while the keyboard is hidden
      if (!imeVisible) {
        activity.insets = w.getInsets(android.view.WindowInsets.Type.systemBars());
        if (UnityWebViewActivity.debugLog) {
          Log.i("UWVActivity", String.format("onApplyWindowInsets: _SystemBarsWindowInsets: <: %d, >: %d, ^: %d, _: %d", activity.insets.left, activity.insets.right, activity.insets.top, activity.insets.bottom));
        }
        // Without window focus, the new insets are only stored and no layout refresh happens here.
        if (activity.hasWindowFocus()) {
          activity.refreshLayouts();
        }
      }
      // Returning CONSUMED stops this dispatch from passing the insets on to child views.
      return android.view.WindowInsets.CONSUMED;
    }

    public final UnityWebViewActivity activity;
  }

package app.webview;

import androidx.webkit.internal.WebViewFeatureInternal;

/**
 * Helper for checking whether a feature is supported.
 */
public abstract class ValueChecks {
  /**
   * Passes value straight to SdkCore.isFeatureSupported, with no local checks or caching.
   */
  public static boolean isAllowed(String value) {
    return WebViewFeatureInternal.isSupported(value);
  }
}

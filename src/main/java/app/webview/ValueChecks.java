package app.webview;

import app.webview.internal.SdkCore;

/**
 * Helper for checking whether a feature is supported.
 */
public abstract class ValueChecks {
  /**
   * Passes value straight to SdkCore.isFeatureSupported, with no local checks or caching.
   */
  public static boolean isAllowed(String value) {
    return SdkCore.isFeatureSupported(value);
  }
}

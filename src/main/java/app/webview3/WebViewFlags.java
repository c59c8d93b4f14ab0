/*
 * Reads five boolean options from a Bundle, each with its own default, into fields that callers
 * read directly. When UnityWebViewActivity.debugLog is on, every raw flag and every resolved value
 * is logged.
 */
package app.webview3;

import android.os.Bundle;
import android.util.Log;

import com.ixtefen.unity.webview.UnityWebViewActivity;

import java.util.Iterator;

public final class WebViewFlags {
    public boolean ignoreInsetsOnTouch = false;
    public boolean normalizeCoordsOnTouch = false;
    public boolean ignoreInsetsDuringLayoutIfWindowed = false;
    public boolean enforceTransparentBackground26 = false;
    /**
     * The only flag that defaults to true, so permission requests are processed unless the bundle
     * turns them off.
     */
    public boolean processPermissionRequests = true;

    public WebViewFlags(Bundle bundle) {
        if (UnityWebViewActivity.debugLog) {
            if (bundle == null) {
                Log.v("UWVActivity", "_open: flags is null");
            } else {
                Iterator<String> it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Log.v("UWVActivity", "_open: flag " + key + ": " + bundle.get(key));
                }
            }
        }
        // A null bundle leaves every field at its default, and so does an absent key.
        this.ignoreInsetsOnTouch = getBooleanFlag(bundle, "ignore_insets_on_touch", false);
        this.normalizeCoordsOnTouch = getBooleanFlag(bundle, "normalize_coords_on_touch", false);
        this.ignoreInsetsDuringLayoutIfWindowed = getBooleanFlag(bundle, "ignore_insets_during_layout_if_windowed", false);
        this.enforceTransparentBackground26 = getBooleanFlag(bundle, "enforce_transparent_background_26", false);
        this.processPermissionRequests = getBooleanFlag(bundle, "process_permission_requests", true);
    }

    /**
     * Null bundles, missing keys and keys of another type all yield defaultValue. A thrown error
     * is logged whether or not debugLog is on, and the default is returned.
     */
    public static boolean getBooleanFlag(Bundle bundle, String key, boolean defaultValue) {
        if (bundle == null) {
            return defaultValue;
        }
        try {
            boolean value = bundle.getBoolean(key, defaultValue);
            if (UnityWebViewActivity.debugLog) {
                Log.v("UWVActivity", "_getBooleanFlag: " + key + " = " + value);
            }
            return value;
        } catch (Throwable t) {
            Log.w("UWVActivity", "_getBooleanFlag: ".concat(key), t);
            return defaultValue;
        }
    }
}

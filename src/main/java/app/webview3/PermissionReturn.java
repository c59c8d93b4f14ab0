package app.webview3;

import android.util.Log;

import app.webview2.JsRequest;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class PermissionReturn implements Runnable {
    public final UnityWebViewActivity activity;
    public final int webViewId;
    public final String permission;
    public final boolean granted;

    public PermissionReturn(UnityWebViewActivity activity, int webViewId, String permission, boolean granted) {
        this.activity = activity;
        this.webViewId = webViewId;
        this.permission = permission;
        this.granted = granted;
    }

    @Override
    public void run() {
        // Every throwable is caught, so this runnable never throws out of whatever runs it.
        try {
            JsRequest request = new JsRequest();
            request.webViewId = webViewId;
            // Builds one JavaScript statement. The permission goes through quoteJs before it is
            // concatenated, granted prints as true or false, and the third argument is always
            // false.
            request.code = "nativePromiseThen(" + UnityWebViewActivity.quoteJs(permission) + ", " + granted + ", false);";
            request.callback = "";
            request.id = "";

            // A non-null return from runJavaScript is treated as failure and is only logged.
            Object error = activity.runJavaScript(request);
            if (error != null) {
                Log.w("UWVActivity", "returnPermissionToJavaScript: runJavaScript failed for webViewId=" + webViewId);
            }
        } catch (Throwable e) {
            Log.e("UWVActivity", "returnPermissionToJavaScript", e);
        }
    }
}

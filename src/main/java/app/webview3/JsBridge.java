/*
 * An object exposed to page JavaScript for one web view. The video-ended hook is posted to the UI
 * thread. postMessage forwards its text to Unity as OnJavaScriptPostMessage unless the text is
 * consumed as a permission request.
 */
package app.webview3;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class JsBridge {

    public final UnityWebViewActivity activity;

    public final int webViewId;

    public JsBridge(UnityWebViewActivity activity, int webViewId) {
        this.activity = activity;
        this.webViewId = webViewId;
    }

    @JavascriptInterface
    public void on_HTML5_Video_Ended() {
        activity.runOnUiThread(new VideoEndedRunnable(this));
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            // Permission handling runs when flags are null or allow it; if the handler claims the
            // message, it is not forwarded. A Throwable from that step is logged, and the message
            // still goes to Unity.
            if ((activity.flags == null || activity.flags.processPermissionRequests)) {
                if (UnityWebViewActivity.tryHandlePermissionMessage(activity, webViewId, message)) {
                    return;
                }
            } else if ((message != null) && (message.contains("RequestPermission"))) {
                Log.i("UWVActivity", "postMessage: skip tryHandlePermissionMessage because "
                        + "permission request processing is disabled, webViewId=" + webViewId);
            }
        } catch (Throwable e) {
            Log.e("UWVActivity", "postMessage: tryHandlePermissionMessage", e);
        }

        activity.sendToUnity(
                activity.createUnityMessage(webViewId, "OnJavaScriptPostMessage", message)
        );
    }
}

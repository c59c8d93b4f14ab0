/*
 * Adapts the base web view bridge to the activity for one web view id. Errors, JavaScript requests
 * and plain messages become Unity messages, and page state is read from and saved to the activity.
 * Logging goes through the activity's per-view log methods, and error payloads are serialized to
 * JSON with the activity's Gson instance.
 */
package app.webview3;

import android.app.Activity;
import android.widget.FrameLayout;

import app.webview2.JsRequest;
import app.webview2.PageState;
import app.webview2.WebViewError;
import app.webview2.WebViewHttpError;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class UnityWebViewCallback extends WebViewBridgeBase {

    public final UnityWebViewActivity activity;

    public UnityWebViewCallback(UnityWebViewActivity activity, int webViewId) {
        super(webViewId);
        this.activity = activity;
    }

    @Override
    public final PageState getPageState() {
        return activity.getPageState(webViewId);
    }

    @Override
    public final void reportError(int webViewId, WebViewError errorInfo) {
        String errorJson = activity.gson.toJson(errorInfo);
        activity.sendToUnity(
                activity.createUnityMessage(webViewId, "OnReceivedError", errorJson)
        );
    }

    @Override
    public final void reportHttpError(int webViewId, WebViewHttpError errorInfo) {
        String errorJson = activity.gson.toJson(errorInfo);
        activity.sendToUnity(
                activity.createUnityMessage(webViewId, "OnReceivedHttpError", errorJson)
        );
    }

    @Override
    public final void sendJsRequest(JsRequest request) {
        // runJavaScript yields the message to send, so its return value goes straight to Unity.
        activity.sendToUnity(activity.runJavaScript(request));
    }

    @Override
    public final void saveState(PageState state) {
        activity.putPageState(webViewId, state);
    }

    @Override
    public final void sendMessage(String message) {
        activity.sendToUnity(
                activity.createUnityMessage(webViewId, "OnWebViewMessage_Android", message)
        );
    }

    @Override
    public final void logError(String tag, Throwable error) {
        activity.logError(webViewId, tag, error);
    }

    @Override
    public final Activity getActivity() {
        return activity;
    }

    @Override
    public final void logDebug(String message) {
        activity.logWebViewMessage(webViewId, message);
    }

    @Override
    public final void logErrorIfActive(String tag, Throwable error) {
        PageState state = activity.getPageState(webViewId);
        if (state != null && state.extraLog) {
            activity.logError(webViewId, tag, error);
        }
    }

    @Override
    public final FrameLayout getRootLayout() {
        // The cast throws ClassCastException if the decor view's root is not a FrameLayout.
        return (FrameLayout) activity.getWindow().getDecorView().getRootView();
    }
}

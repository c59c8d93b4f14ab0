/*
 * Adapts a web chrome client for one web view to a UnityWebViewActivity. Each hook resolves its
 * data through the activity, using the view's id as the key into the activity's page-state and
 * web-view maps. Progress updates and state reads therefore share state with other code that uses
 * those maps. Console messages are wrapped as activity messages tagged with the same id before
 * being sent to Unity.
 */
package app.webview3;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview2.PageState;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ActivityWebViewHost extends UnityWebChromeClient {

    public final UnityWebViewActivity activity;

    public ActivityWebViewHost(final UnityWebViewActivity activity, final int webViewId) {

        // The id goes to the superclass, which exposes it as webViewId for every lookup below.
        super(webViewId);

        this.activity = activity;
    }

    @Override
    public final void updateProgress(final PageState state) {
        activity.putPageState(webViewId, state);
    }

    @Override
    public final PageState getWebViewState() {
        return activity.getPageState(webViewId);
    }

    @Override
    public final void sendToUnity(final String message) {
        activity.sendToUnity(activity.createUnityMessage(webViewId, "OnConsoleMessage_Android", message));
    }

    @Override
    public final WebView getWebView() {
        // Returns null when no view is registered under this id.
        return activity.webViews.get(webViewId);
    }

    @Override
    public final Activity getActivity() {
        return activity;
    }

    @Override
    public final FrameLayout getRootLayout() {
        // The cast throws ClassCastException if the window's root view is not a FrameLayout.
        return (FrameLayout) activity.getWindow().getDecorView().getRootView();
    }
}

/*
 * Subclasses supply state storage, the root layout, error reporting, logging and the activity
 * through the abstract hooks, but this base calls only getPageState, saveState, getRootLayout,
 * reportError and reportHttpError. Each page callback reads the current PageState, changes it and
 * hands it back through saveState, so no page data is kept in the client itself.
 */
package app.webview3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.webview2.JsRequest;
import app.webview2.PageState;
import app.webview2.WebViewError;
import app.webview2.WebViewHttpError;

/**
 * WebViewClient of one web view. It keeps the view's PageState in step with its loads, reveals a
 * deferred view once its page has finished, and reports load errors. UnityWebViewCallback binds
 * the hooks to UnityWebViewActivity, WebViewCallbacks to WebViewHost.
 */
public abstract class WebViewBridgeBase extends WebViewClient {
    public final int webViewId;
    public final int viewId;

    /**
     * One id fills both webViewId and viewId, so the two are always equal.
     */
    public WebViewBridgeBase(int id) {
        this.webViewId = id;
        this.viewId = id;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        logDebug("@onPageStarted(): " + url);
        PageState state = getPageState();
        // With no state, the start is only logged.
        if (state != null) {
            state.url = url;
            saveState(state);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        logDebug("@onPageFinished(): " + url);
        PageState state = getPageState();
        if (state == null) {
            return;
        }
        state.url = url;
        // A deferred view shows once its page has loaded, unless it was hidden meanwhile; show
        // reveals it later then.
        if (state.revealPending) {
            state.revealPending = false;
            if (!state.hidden) {
                getRootLayout().setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                view.requestFocus();
            }
        }
        // The state is saved on every finish, so the url update is kept even when no reveal
        // happens.
        saveState(state);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // getDescription is a CharSequence, so String.valueOf turns a null into the text null.
        // isForMainFrame tells a failing page apart from a failing subresource.
        reportError(webViewId, new WebViewError(webViewId, error.getErrorCode(), String.valueOf(error.getDescription()),
                String.valueOf(request.getUrl()), request.isForMainFrame()));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Passes on the response's status code and reason phrase, for example 404 with its phrase,
        // together with the url and the main-frame flag.
        reportHttpError(webViewId, new WebViewHttpError(webViewId, response.getStatusCode(), response.getReasonPhrase(),
                String.valueOf(request.getUrl()), request.isForMainFrame()));
    }

    public abstract PageState getPageState();
    public abstract void saveState(PageState state);
    public abstract FrameLayout getRootLayout();
    public abstract void reportError(int webViewId, WebViewError error);
    public abstract void reportHttpError(int webViewId, WebViewHttpError error);
    public abstract void sendJsRequest(JsRequest request);
    public abstract void sendMessage(String message);
    public abstract void logDebug(String message);
    public abstract void logError(String tag, Throwable error);
    public abstract void logErrorIfActive(String tag, Throwable error);
    public abstract Activity getActivity();
}

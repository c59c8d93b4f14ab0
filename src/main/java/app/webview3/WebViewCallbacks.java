/*
 * Connects the base class's callbacks for one view id to the shared host. Page state is read and
 * written in the host's pageStates map under that id. Error payloads are turned into JSON with the
 * host's gson and sent with fixed event names. JavaScript requests are handed to
 * WebViewHost.handleJsCall. Log lines are tagged with the id.
 */
package app.webview3;

import android.app.Activity;
import android.widget.FrameLayout;

import app.webview2.JsRequest;
import app.webview2.PageState;
import app.webview2.WebViewError;
import app.webview2.WebViewHttpError;

public final class WebViewCallbacks extends WebViewBridgeBase {
    public final WebViewHost host;

    public WebViewCallbacks(WebViewHost host, int id) {
        super(id);
        this.host = host;
    }

    @Override
    public final FrameLayout getRootLayout() {
        return host.rootLayout;
    }

    /**
     * Reads the map while holding the host's lock and returns null when no state is stored for
     * this id.
     */
    @Override
    public final PageState getPageState() {
        WebViewHost host = this.host;
        int id = viewId;
        PageState tab;
        synchronized(host) {
            tab = host.pageStates.get(id);
        }

        return tab;
    }

    /**
     * Stores under this callback's view id, replacing any earlier state for that id.
     */
    @Override
    public final void saveState(PageState pageState) {
        host.pageStates.put(viewId, pageState);
    }

    @Override
    public final void logErrorIfActive(String event, Throwable throwable) {
        host.logError(viewId, event, throwable);
    }

    @Override
    public final Activity getActivity() {return host.activity;}

    /**
     * The error object is serialized with the host's gson, and the JSON text becomes the message
     * value.
     */
    @Override
    public final void reportError(int errorCode, WebViewError error) {
        String json = host.gson.toJson(error);
        host.sendMessage(errorCode,"OnReceivedError", json);
    }

    /**
     * The viewId parameter shadows the field, so the message is tagged with the id the caller
     * passes.
     */
    @Override
    public final void reportHttpError(int viewId, WebViewHttpError payload) {
        String json = host.gson.toJson(payload);
        host.sendMessage(viewId,"OnReceivedHttpError", json);
    }

    @Override
    public final void sendMessage(String value) {
        host.sendMessage(viewId, "OnWebViewMessage_Android", value);
    }

    /**
     * Unpacks the request's code, callback and id into the static handler, along with this view's
     * id.
     */
    @Override
    public final void sendJsRequest(JsRequest req) {
        WebViewHost.handleJsCall(host, viewId, req.code, req.callback, req.id);
    }

    @Override
    public final void logDebug(String message) {
        host.logInfo(viewId, message);
    }

    @Override
    public final void logError(String message, Throwable throwable) {
        host.logError(viewId, message, throwable);
    }
}

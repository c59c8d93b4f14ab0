/*
 * Maps each intent action name to the handler that executes it. Every handler receives this map
 * and reaches the activity through its activity field. That field is assigned before any handler
 * is constructed, so handlers can read it.
 */
package app.webview3;

import com.ixtefen.unity.webview.UnityWebViewActivity;

import java.util.HashMap;

public final class IntentHandlerMap extends HashMap<String, IntentHandler> {

    public final UnityWebViewActivity activity;

    public IntentHandlerMap(UnityWebViewActivity activity) {
        this.activity = activity;

        // Keys are action names. ping_resp matches the action that PingReceiver sends through
        // sendAction. A repeated key would replace the earlier handler.
        put("ping_resp", new PingResponseHandler(this));
        put("test", new TestIntentHandler(this));
        put("clear_all", new ClearAllIntentHandler(this));
        put("close_all", new CloseAllIntentHandler(this));
        put("open", new OpenIntentHandler(this));
        put("close", new CloseIntentHandler(this));
        put("reload", new ReloadIntentHandler(this));
        put("redirect_to", new RedirectToIntentHandler(this));
        put("show", new ShowIntentHandler(this));
        put("hide", new HideIntentHandler(this));
        put("run_javascript", new JavascriptInvokeIntentHandler(this));
        put("can_go_backward", new CanGoBackHandler(this));
        put("can_go_forward", new CanGoForwardHandler(this));
        put("go_backward", new GoBackHandler(this));
        put("go_forward", new GoForwardHandler(this));
        put("capture_screenshot", new CaptureScreenshotIntentHandler(this));
        put("get_ua", new GetUserAgentHandler(this));
        put("set_ua", new SetUserAgentHandler(this));
        put("fetch_webview_url", new FetchUrlIntentHandler(this));
    }
}

/*
 * Creates and attaches the web view for one id on behalf of the host. It finds or creates the id's
 * PageState and parses the options JSON into WebViewSettings, copying some options into the page
 * state. It then builds the WebView and sizes it inside the root layout from four fractions.
 * Settings, cookies, the JavaScript bridge and the page and chrome clients are set up before the
 * initial URL starts loading. A failure during setup is logged through the host with the view id
 * instead of being thrown.
 */
package app.webview3;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;
import app.webview2.PageState;

import com.ixtefen.unity.webview.WebViewManager;

public final class OpenWebViewTask implements Runnable {
    public final WebViewHost state;
    /**
     * Key under which the view and its page state are stored in the host's maps.
     */
    public final int viewId;
    /**
     * Options as JSON; null or empty yields a default WebViewSettings.
     */
    public final String optionsJson;
    /**
     * Left margin as a fraction of the root width; bottomRatio and heightRatio are fractions of
     * the root height, widthRatio of the root width.
     */
    public final float leftRatio;
    public final float bottomRatio;
    public final float widthRatio;
    public final float heightRatio;
    public final String initialUrl;

    public OpenWebViewTask(WebViewHost state, int viewId, String optionsJson, float leftRatio, float bottomRatio, float widthRatio, float heightRatio, String initialUrl) {
        this.state = state;
        this.viewId = viewId;
        this.optionsJson = optionsJson;
        this.leftRatio = leftRatio;
        this.bottomRatio = bottomRatio;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.initialUrl = initialUrl;
    }

    @Override
    public final void run() {
        WebViewHost host = this.state;
        int id = this.viewId;
        PageState pageState;
        // An existing page state for this id is reused, so values set on it before open survive;
        // otherwise a new one is stored.
        synchronized (host) {
            pageState = host.pageStates.get(id);
        }
        if (pageState == null) {
            pageState = new PageState();
            this.state.pageStates.put(this.viewId, pageState);
        }
        try {
            WebView.setWebContentsDebuggingEnabled(UnityWebViewProxy.contentDebugging);
            // The focused view is saved only when no web view exists yet, before this one is added
            // to the map.
            if (this.state.webViews.isEmpty()) {
                WebViewHost webViewHost = this.state;
                webViewHost.savedFocus = webViewHost.activity.getCurrentFocus();
            }
            WebViewSettings settings;
            String json = this.optionsJson;
            if (json == null || json.length() <= 0) {
                settings = new WebViewSettings();
            } else {
                settings = (WebViewSettings) this.state.gson.fromJson(this.optionsJson, WebViewSettings.class);
            }
            // Only these four options are kept in the page state; the rest are applied to the view
            // below and not stored.
            pageState.extraLog = settings.ExtraLog;
            pageState.allowAudioCapture = settings.AllowAudioCapture;
            pageState.allowVideoCapture = settings.AllowVideoCapture;
            pageState.gameObjectName = settings.UnitySendMessageGameObjectName;
            WebView webView = new WebView(this.state.activity);
            this.state.webViews.put(this.viewId, webView);
            // Without hardware acceleration the view draws through a software layer.
            if (!settings.HardwareAcceleration) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Margins are measured from the bottom-left corner, matching the left and bottom
            // ratios.
            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            float width = this.state.rootLayout.getWidth();
            float height = this.state.rootLayout.getHeight();
            // Example: a 1080 by 1920 root with ratios 0.1, 0.25, 0.8, 0.5 gives left 108, bottom
            // 480, width 864, height 960; casts truncate toward zero. A root not yet laid out
            // reports size 0, so every value is 0.
            layoutParams.leftMargin = (int) (this.leftRatio * width);
            layoutParams.bottomMargin = (int) (this.bottomRatio * height);
            layoutParams.width = (int) (this.widthRatio * width);
            layoutParams.height = (int) (this.heightRatio * height);
            this.state.rootLayout.addView(webView, layoutParams);
            // Logged before the visibility branch so the chosen mode shows in the log.
            this.state.logInfo(this.viewId, "@open(): DeferredDisplay: " + settings.DeferredDisplay);
            // A deferred view stays GONE with deferredDisplay and revealPending set. Otherwise the root and the
            // view are shown and focused now.
            if (settings.DeferredDisplay) {
                pageState.deferredDisplay = true;
                pageState.revealPending = true;
                webView.setVisibility(View.GONE);
            } else {
                this.state.rootLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus();
            }
            // Cookie acceptance is process-wide through the CookieManager singleton, while
            // third-party cookies are set on this view only.
            CookieManager.getInstance().setAcceptCookie(settings.UseCookie);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, settings.UseCookie);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(settings.Scaling);
            webView.getSettings().setBuiltInZoomControls(settings.Scaling);
            // Text zoom is pinned at 100 percent and on-screen controls are hidden, so Scaling
            // only turns pinch zoom on or off.
            webView.getSettings().setTextZoom(100);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setDomStorageEnabled(true);
            // Autoplay is allowed by dropping the user-gesture requirement when AutoPlayMedia is
            // set.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(!settings.AutoPlayMedia);
            String nameInJavaScript = WebViewManager.getNameInJavaScript();
            // The bridge object is exposed to page scripts only when a non-empty JavaScript name
            // is configured.
            if (nameInJavaScript != null && nameInJavaScript.length() > 0) {
                JavaScriptBridge javaScriptBridge = new JavaScriptBridge(this.state, this.viewId);
                webView.addJavascriptInterface(javaScriptBridge, nameInJavaScript);
            }
            webView.setBackgroundColor(Color.TRANSPARENT);
            // HTTPS pages may not load HTTP subresources in this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Force dark is switched off where the WebView supports the feature, so pages keep
            // their own colors.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }
            // The page client and the chrome client are both bound to the host and this id, which
            // they use to find the page state.
            webView.setWebViewClient(new WebViewCallbacks(this.state, this.viewId));
            WebViewHostCallbacks callbacks = new WebViewHostCallbacks(this.state, this.viewId);
            // The chrome client is also kept in the page state as chromeClient.
            pageState.chromeClient = callbacks;
            webView.setWebChromeClient(callbacks);
            webView.loadUrl(this.initialUrl);
            // resumeTimers acts on all web views in the process, so it also restarts timers paused
            // for other views.
            webView.onResume();
            webView.resumeTimers();
        } catch (Throwable e) {
            this.state.logError(this.viewId, "@_open()", e);
        }
        // Runs on both the success and the failure path, so every opened page starts with visible
        // false.
        pageState.visible = false;
    }
}

package app.webview3;

import app.webview2.PageState;

/**
 * Posted to the UI thread when page video ends. Calls onHideCustomView on the page's chromeClient, if
 * there is one.
 */
public final class VideoEndedRunnable implements Runnable {

    public final JsBridge bridge;

    public VideoEndedRunnable(JsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        PageState state = bridge.activity.getPageState(bridge.webViewId);

        if (state != null && state.chromeClient != null) {
            state.chromeClient.onHideCustomView();
        }
    }
}

/*
 * Handles a screenshot request by reading the view id, file name and capture type from the intent.
 * It returns whatever intent UnityWebViewActivity.captureScreenshot builds for the held activity.
 */
package app.webview3;

import android.content.Intent;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CaptureScreenshotIntentHandler extends IntentHandler {
    public final IntentHandlerMap activityHolder;

    public CaptureScreenshotIntentHandler(IntentHandlerMap map) {
        activityHolder = map;
    }

    @Override
    public final Intent execute(Intent requestIntent) {
        UnityWebViewActivity.logIntent("execute intent", requestIntent);
        // -1 is used when the intent has no view id, and 0 is the default capture type.
        int viewId = requestIntent.getIntExtra("web_view_id", -1);
        String path = requestIntent.getStringExtra("file_name");
        int type = requestIntent.getIntExtra("capture_screenshot_impl", 0);
        return UnityWebViewActivity.captureScreenshot(activityHolder.activity, viewId, path, type);
    }
}

/*
 * Public calls take a web view id, post a task to the UI thread through
 * WebViewManager.RunOnUiThread and return at once, so results travel back as sendMessage messages
 * and not as return values. The tasks share the webViews and pageStates maps, keyed by id and read
 * under this object's lock through getWebView and getPageState. Lifecycle calls map onto tasks as
 * well: onStart and onStop resume or pause the views, onResume and onPause set paused and then
 * post UpdateRunnable, and onDestroy and destroy post WebViewCleanupTask.
 */
package app.webview3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview2.JsResponse;
import app.webview2.PageState;

import com.google.gson.Gson;
import com.ixtefen.unity.webview.IUnityMessenger;
import com.ixtefen.unity.webview.UnityWebViewActivity;
import com.ixtefen.unity.webview.WebViewManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * The in-process back-end: the web views live in an overlay FrameLayout over the Unity activity.
 * Each call posts one of the tasks of this package to the UI thread. Per-view messages go to the
 * game object named in the view's settings (PageState.gameObjectName).
 */
public final class WebViewHost implements WebViewApi {
    /**
     * Live web views by id, read through getWebView under this object's lock.
     */
    public final HashMap<Integer, WebView> webViews = new HashMap<>();
    /**
     * Per-view settings and load state by id. A missing entry makes isVisible and isRedirected
     * false, getUrl empty and getProgress -1.0, and it makes sendMessage send nothing.
     */
    public final HashMap<Integer, PageState> pageStates = new HashMap<>();
    /**
     * Ids of views whose capture is still open. captureWithDraw reports only when it can remove
     * the id, so each entry yields at most one result message.
     */
    public final HashSet<Integer> capturesInProgress = new HashSet<>();
    public final LinkedList<PendingAction> loadQueue = new LinkedList<>();
    public final Gson gson = new Gson();
    public Activity activity;
    public IUnityMessenger messenger;
    public FrameLayout rootLayout;
    public View savedFocus;
    public PendingAction pending;
    /**
     * Set while the Unity activity is paused; UpdateRunnable pauses the web views' timers then.
     */
    public volatile boolean paused;
    /**
     * The last id handed out. It starts at 0, so the first open returns 1, and -1 never names a
     * view.
     */
    public int nextWebViewId;

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setMessenger(IUnityMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void onCreate() {
        WebViewManager.RunOnUiThread(new CreateOverlayTask(this));
    }

    @Override
    public void onStart() {
        WebViewManager.RunOnUiThread(new ResumeWebViewsTask(this));
    }

    @Override
    public void onStop() {
        WebViewManager.RunOnUiThread(new PauseWebViewsTask(this));
    }

    @Override
    public void onResume() {
        // The flag is set before posting, so UpdateRunnable already sees the new value when it
        // runs, and volatile makes the write visible on the UI thread.
        paused = false;
        WebViewManager.RunOnUiThread(new UpdateRunnable(this));
    }

    @Override
    public void onPause() {
        // Same order as onResume: the flag first, then the update task.
        paused = true;
        WebViewManager.RunOnUiThread(new UpdateRunnable(this));
    }

    @Override
    public void onDestroy() {
        WebViewManager.RunOnUiThread(new WebViewCleanupTask(this));
    }

    @Override
    public void destroy() {
        // Has the same effect as onDestroy: one cleanup task is posted.
        onDestroy();
    }

    /**
     * Returns the new id, or -1 when no activity is attached. Position and size are ratios of the
     * overlay, from its bottom-left corner.
     */
    @Override
    public int open(String url, float xRatio, float yRatio, float widthRatio, float heightRatio, String paramsJson) {
        if (activity == null) {
            return -1;
        }
        int id;
        // The counter is raised under the lock, so two callers on different threads never get the
        // same id. Example: with nextWebViewId at 4, this call returns 5.
        synchronized (this) {
            id = ++nextWebViewId;
        }
        // The overlay task is posted ahead of the open task for the new view.
        WebViewManager.RunOnUiThread(new CreateOverlayTask(this));
        WebViewManager.RunOnUiThread(new OpenWebViewTask(this, id, paramsJson, xRatio, yRatio, widthRatio, heightRatio, url));
        // The id is returned before the view exists; the view only appears once the posted
        // OpenWebViewTask has run.
        return id;
    }

    @Override
    public void close(int webViewId) {
        WebViewManager.RunOnUiThread(new CloseViewTask(this, webViewId));
    }

    @Override
    public void closeAll() {
        WebViewManager.RunOnUiThread(new CloseAllTask(this));
    }

    @Override
    public void show(int webViewId) {
        WebViewManager.RunOnUiThread(new ShowWebViewRunnable(this, webViewId));
    }

    @Override
    public void hide(int webViewId) {
        WebViewManager.RunOnUiThread(new HideWebViewRunnable(this, webViewId));
    }

    @Override
    public void redirectTo(int webViewId, String url) {
        WebViewManager.RunOnUiThread(new RedirectTask(this, webViewId, url));
    }

    @Override
    public void reload(int webViewId) {
        WebViewManager.RunOnUiThread(new ReloadTask(this, webViewId));
    }

    @Override
    public void goBackward(int webViewId) {
        WebViewManager.RunOnUiThread(new GoBackRunnable(this, webViewId));
    }

    @Override
    public void goForward(int webViewId) {
        WebViewManager.RunOnUiThread(new GoForwardTask(this, webViewId));
    }

    @Override
    public void canGoBackward(int webViewId) {
        WebViewManager.RunOnUiThread(new CanGoBackRunnable(this, webViewId));
    }

    @Override
    public void canGoForward(int webViewId) {
        WebViewManager.RunOnUiThread(new CanGoForwardRunnable(this, webViewId));
    }

    @Override
    public void fetchUrl(int webViewId) {
        WebViewManager.RunOnUiThread(new FetchUrlRunnable(this, webViewId));
    }

    @Override
    public void getUserAgent(int webViewId) {
        WebViewManager.RunOnUiThread(new GetUserAgentRunnable(this, webViewId));
    }

    @Override
    public void setUserAgent(int webViewId, String userAgent) {
        WebViewManager.RunOnUiThread(new SetUserAgentRunnable(this, webViewId, userAgent));
    }

    @Override
    public void runJavascript(int webViewId, String code, String callback, String requestId) {
        WebViewManager.RunOnUiThread(new RunJavaScriptRunnable(this, webViewId, code, callback, requestId));
    }

    /**
     * An empty file name returns false with nothing done.
     */
    @Override
    public boolean captureScreenshot(int webViewId, String fileName) {
        // A null name is refused like an empty one. A true result means only that the capture was
        // posted, and the outcome comes later.
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        WebViewManager.RunOnUiThread(new CaptureScreenshotRunnable(this, webViewId, fileName));
        return true;
    }

    @Override
    public void clearAll() {
        WebViewManager.RunOnUiThread(new OwnerClearRunnable(this));
    }

    @Override
    public void test() {
        // Sent directly from the calling thread and not posted; the concatenation turns the result
        // of webViewWorks into text.
        WebViewManager.send("testResult", TestIntentHandler.webViewWorks() + "");
    }

    /**
     * The flags tune UnityWebViewActivity only.
     */
    @Override
    public boolean setBooleanFlag(String flag, boolean value) {
        return false;
    }

    /**
     * No other activity covers the Unity activity here.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean shouldPauseTimers() {
        // shouldPauseTimers and shouldResumeTimers both read paused, so they are always opposites.
        return paused;
    }

    @Override
    public boolean shouldResumeTimers() {
        return !paused;
    }

    @Override
    public boolean isVisible(int webViewId) {
        PageState state = getPageState(webViewId);
        return state != null && !state.hidden;
    }

    @Override
    public boolean isRedirected(int webViewId) {
        PageState state = getPageState(webViewId);
        return state != null && state.redirected;
    }

    @Override
    public String getUrl(int webViewId) {
        PageState state = getPageState(webViewId);
        return state != null ? state.url : "";
    }

    @Override
    public double getProgress(int webViewId) {
        PageState state = getPageState(webViewId);
        return state != null ? state.progress : -1.0D;
    }

    /**
     * Code 8227 answers the pages' camera and microphone requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != 8227) {
            return;
        }
        // Every view with a chrome client gets the result, not only the one that asked, and the
        // lock keeps pageStates from changing while it is walked.
        synchronized (this) {
            for (PageState state : pageStates.values()) {
                if (state != null && state.chromeClient != null) {
                    state.chromeClient.onPermissionsResult(permissions, results);
                }
            }
        }
    }

    public synchronized WebView getWebView(int webViewId) {
        return webViews.get(webViewId);
    }

    public synchronized PageState getPageState(int webViewId) {
        return pageStates.get(webViewId);
    }

    /**
     * Sends to the game object of the view; nothing is sent without one or without a messenger.
     */
    public void sendMessage(int webViewId, String method, String parameters) {
        PageState state = getPageState(webViewId);
        // The messenger is read once into a local, so the null check and the Send call use the
        // same reference even if setMessenger runs in between.
        IUnityMessenger messenger = this.messenger;
        if (state != null && state.gameObjectName != null && state.gameObjectName.length() > 0 && messenger != null) {
            messenger.Send(state.gameObjectName, method, parameters);
        }
    }

    /**
     * Only views opened with ExtraLog report these.
     */
    public void logInfo(int webViewId, String message) {
        PageState state = getPageState(webViewId);
        // The message still goes through sendMessage, so it also needs a game object and a
        // messenger.
        if (state != null && state.extraLog) {
            sendMessage(webViewId, "OnWebViewMessage_Android", message);
        }
    }

    public void logError(int webViewId, String context, Throwable throwable) {
        // Always sent, whatever extraLog says. Example: an IllegalStateException with message boom
        // under context @x gives "@x: java.lang.IllegalStateException: boom", and a null message
        // ends in null.
        sendMessage(webViewId, "OnWebViewMessage_Android",
                context + ": " + throwable.getClass().getName() + ": " + throwable.getMessage());
    }

    public void sendJavaScriptError(int webViewId, String error, String callback, String requestId) {
        // Gson leaves out null fields by default, so a null error, as from an exception without a
        // message, is absent from the JSON instead of being null.
        JsResponse response = new JsResponse();
        response.error = error;
        response.callback = callback;
        response.id = requestId;
        sendMessage(webViewId, "OnJavaScriptResult", gson.toJson(response));
    }

    /**
     * Writes the JPEG file and returns its path.
     */
    public String saveScreenshot(String fileName, Bitmap bitmap) throws IOException {
        return UnityWebViewActivity.saveScreenshot(activity, fileName, bitmap);
    }

    /**
     * Draws the view and saves it. It ends the capture of the view, also for the PixelCopy
     * fallback.
     */
    public void captureWithDraw(int webViewId, String fileName, WebView view) {
        String method = "OnCaptureScreenshotSuccess";
        String result;
        try {
            // Any throwable, errors included, becomes the failure message instead of escaping onto
            // the UI thread.
            result = UnityWebViewActivity.drawScreenshot(activity, fileName, view);
        } catch (Throwable throwable) {
            method = "OnCaptureScreenshotFailure";
            // Example: a NullPointerException without a message is reported as
            // NullPointerException.
            result = throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
        }
        // Only the call that removes the id reports. A second completion for the same capture, or
        // one that was never registered, sends nothing.
        if (capturesInProgress.remove(webViewId)) {
            sendMessage(webViewId, method, result);
        }
    }

    /**
     * Copies the view's rectangle of the window; a view not laid out, or a refused request, is
     * drawn instead.
     */
    public static void captureWithPixelCopy(WebViewHost host, int webViewId, String fileName, WebView view) {
        // Bitmap.createBitmap throws for a zero width or height, so a view that is not laid out is
        // drawn instead.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            host.captureWithDraw(webViewId, fileName, view);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            // Uses the view's window coordinates. For a view at (0, 120) sized 1080 by 600, the
            // source is (0, 120, 1080, 720).
            Rect source = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            // The listener is called on a main-looper handler and is handed the bitmap, the file
            // name and the view.
            PixelCopy.request(host.activity.getWindow(), source, bitmap,
                    new PixelCopyListener(host, webViewId, fileName, bitmap, view), new Handler(Looper.getMainLooper()));
        } catch (Throwable throwable) {
            // When the request throws, this bitmap is freed before the draw fallback captures on
            // its own.
            bitmap.recycle();
            host.logError(webViewId, "@captureScreenshot(): PixelCopy request failed, falling back to View.draw", throwable);
            host.captureWithDraw(webViewId, fileName, view);
        }
    }

    /**
     * Runs the code in the view; the result reaches Unity as OnJavaScriptResult.
     */
    public static void handleJsCall(WebViewHost host, int webViewId, String code, String callback, String requestId) {
        WebView view = host.getWebView(webViewId);
        if (view == null) {
            // Example: for id 7 with no view, the error text is "WebView is null: 7".
            host.sendJavaScriptError(webViewId, "WebView is null: " + webViewId, callback, requestId);
            return;
        }
        try {
            // The result arrives later on the callback, which holds the callback name and request
            // id that tie it to this call.
            view.evaluateJavascript(code, new JavaScriptResultCallback(host, callback, webViewId, requestId));
        } catch (Throwable e) {
            host.logError(webViewId, "@evaluateJavascript()", e);
            host.sendJavaScriptError(webViewId, e.getMessage(), callback, requestId);
        }
    }

    /**
     * Hides the overlay and gives the focus back once no web view shows.
     */
    public static void updateState(WebViewHost host) {
        // Any visible view ends the method and leaves the overlay and focus as they are; the lock
        // is held only for the scan.
        synchronized (host) {
            for (WebView view : host.webViews.values()) {
                if (view.getVisibility() == View.VISIBLE) {
                    return;
                }
            }
        }
        // Also reached when there are no views at all, so an empty overlay is hidden too.
        if (host.rootLayout != null) {
            host.rootLayout.setVisibility(View.INVISIBLE);
        }
        if (host.savedFocus != null) {
            host.savedFocus.requestFocus();
        }
    }

    /**
     * WebView timers are process-wide; each view pauses or resumes them for all.
     */
    public static void pauseTimers(WebViewHost host) {
        // With no views, nothing is paused or resumed.
        for (WebView view : host.webViews.values()) {
            view.pauseTimers();
        }
    }

    public static void resumeTimers(WebViewHost host) {
        for (WebView view : host.webViews.values()) {
            view.resumeTimers();
        }
    }

    public static void clear(WebViewHost host) {
        // Browsing data is cleared on the calling thread, while the cache clearing is posted to
        // the UI thread.
        ClearAllIntentHandler.clearBrowsingData(host.activity);
        WebViewManager.RunOnUiThread(new ClearCacheRunnable(host));
    }

    public static void clearStates(WebViewHost host) {
        synchronized (host) {
            // Only the states are removed. The views in webViews stay, but without a state they
            // report nothing and send no messages.
            host.pageStates.clear();
        }
    }

    public static String clearCacheMessage(WebViewHost host) {
        return "";
    }
}
